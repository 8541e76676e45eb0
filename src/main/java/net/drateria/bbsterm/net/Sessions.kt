/*
 * Holds the one Session the app is attached to, so it outlives the activity that started it.
 */
package net.drateria.bbsterm.net

/** The attached [Session], read and replaced by App; null when none is attached. */
object Sessions {
    @Volatile var current: Session? = null
}

/*
 * Screens the app can show; Edit carries an Entry that may be null.
 */
package net.drateria.bbsterm

import net.drateria.bbsterm.data.Entry

/** The app's screens. */
sealed interface Page {
    data object Book : Page
    data object Term : Page
    data object Prefs : Page
    data class Edit(val entry: Entry?) : Page
}

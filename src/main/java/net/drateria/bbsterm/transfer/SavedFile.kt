/*
 * Record of one received file, with an optional URI string.
 */
package net.drateria.bbsterm.transfer

data class SavedFile(val name: String, val size: Long, val location: String, val uri: String?)

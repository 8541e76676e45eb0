/*
 * Immutable per-transfer snapshot; status, counters and saved files are all values, so each update
 * is a new instance.
 */
package net.drateria.bbsterm.transfer

data class Progress(
    val protocol: String,
    val status: Status = Status.WAITING,
    val fileName: String = "",
    val fileSize: Long = -1,
    val bytes: Long = 0,
    val bytesPerSecond: Long = 0,
    val fileNumber: Int = 0,
    val errors: Int = 0,
    val message: String = "",
    /** Files saved so far. */
    val saved: List<SavedFile> = emptyList(),
    val upload: Boolean = false,
) {
    enum class Status { WAITING, RECEIVING, DONE, FAILED, CANCELLED }
    /**
     * True for DONE, FAILED and CANCELLED; WAITING and RECEIVING still count as running.
     */
    val finished get() = status == Status.DONE || status == Status.FAILED || status == Status.CANCELLED
}

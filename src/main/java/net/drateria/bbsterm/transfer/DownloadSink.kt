package net.drateria.bbsterm.transfer

/** Where received files land. */
interface DownloadSink {
    /** Open a file for writing. */
    fun create(name: String, size: Long): net.drateria.bbsterm.transfer.SinkFile
}

package net.drateria.bbsterm.transfer

import java.io.InputStream

/**
 * A file to send to the BBS.
 *
 * [open] supplies the file's contents when it is about to be sent.
 */
class UploadFile(
    val name: String,
    val size: Long,
    val modified: Long = 0,
    val open: () -> InputStream,
)

/*
 * Turns content URIs into UploadFile records, taking display name, size and last-modified time
 * from a provider query where present. When no size is reported, the stream is read to the end
 * once just to count it, and the stored open lambda reopens the URI for the actual send.
 */
package net.drateria.bbsterm.transfer

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import java.io.InputStream

/**
 * Resolves the file(s) a send offers: name, size and modification time come from the
 * content provider, and the size is counted from the stream when the provider has none.
 */
object AndroidUploads {

    /**
     * Unresolvable URIs are dropped, so the result can be shorter than the input.
     */
    fun from(context: Context, uris: List<Uri>): List<UploadFile> = uris.mapNotNull { from(context, it) }

    fun from(context: Context, uri: Uri): UploadFile? {
        val cr: ContentResolver = context.contentResolver
        var name: String? = null
        // -1 means the size is unknown; mtime stays 0 when there is no modification column.
        var size = -1L
        var mtime = 0L
        // A failed query is swallowed; counting and the URI's last path segment then stand in.
        try {
            cr.query(uri, null, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    c.getColumnIndex(OpenableColumns.DISPLAY_NAME).let { if (it >= 0 && !c.isNull(it)) name = c.getString(it) }
                    c.getColumnIndex(OpenableColumns.SIZE).let { if (it >= 0 && !c.isNull(it)) size = c.getLong(it) }
                    c.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED)
                        .let { if (it >= 0 && !c.isNull(it)) mtime = c.getLong(it) }
                }
            }
        } catch (e: Exception) {
        }
        val open: () -> InputStream = { cr.openInputStream(uri) ?: throw IllegalStateException("the file can't be opened") }
        if (size < 0) {
            try {
                open().use { input ->
                    val buf = ByteArray(64 * 1024)
                    size = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        size += n
                    }
                }
            } catch (e: Exception) {
                // An unreadable stream rejects the file.
                return null
            }
        }
        return UploadFile(Transfer.cleanName(name ?: uri.lastPathSegment ?: "upload.bin"), size, mtime, open)
    }
}

/*
 * Chooses where a downloaded file is written and returns a SinkFile. Its out stream is wrapped in
 * CountingStream, and it offers commit() to finish the file or abort() to discard it. create()
 * prefers a non-blank SAF tree, then a MediaStore Downloads entry on API 29 and later, then the
 * app's own Download folder. Until commit, the MediaStore row stays pending and the plain-file
 * path writes a hidden .part file. commit() reports the name the storage actually kept, the
 * counted bytes and a location label.
 */
package net.drateria.bbsterm.transfer

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.annotation.RequiresApi
import java.io.File
import java.io.OutputStream

/**
 * Android save sinks, picked automatically by API level:
 *  - no folder set: `Download/BBSTerm` through [MediaStore] (API 29+), otherwise the
 *    app's own `Download` folder;
 *  - a folder set: inside that SAF tree, for any API.
 */
class AndroidDownloads(
    private val context: Context,
    /** The chosen SAF tree, or null for the default location. */
    private val folderUri: String?,
) : DownloadSink {

    /**
     * A blank folderUri becomes null and falls through to the defaults. If treeFile throws, the
     * error propagates with no fallback.
     */
    override fun create(name: String, size: Long): SinkFile =
        folderUri?.takeIf { it.isNotBlank() }?.let { treeFile(Uri.parse(it), name) }
            ?: if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) mediaStoreFile(name) else appFolderFile(name)

    /**
     * Looks up the lowercased text after the last dot, so Setup.ZIP looks up zip. No dot gives an
     * empty extension, and an unknown type becomes application/octet-stream.
     */
    private fun mime(name: String): String =
        MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
            ?: "application/octet-stream"

    /**
     * The row is inserted with IS_PENDING 1 before any data is written. MediaStore may alter a
     * colliding DISPLAY_NAME, which is why commit reads it back.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun mediaStoreFile(name: String): SinkFile {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, mime(name))
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/BBSTerm")
            put(MediaStore.Downloads.IS_PENDING, 1) // hidden until commit()
        }
        // insert returns null when the provider refuses the row, and checkNotNull turns that into
        // an IllegalStateException.
        val uri = checkNotNull(
            resolver.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values),
        ) { "storage refused the file" }
        val out = checkNotNull(resolver.openOutputStream(uri)) { "could not open the file" }
        val counted = CountingStream(out.buffered(65536))
        return object : SinkFile {
            override val out: OutputStream = counted
            override fun commit(): SavedFile {
                // Clearing IS_PENDING makes the finished file visible.
                resolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
                // Falls back to the requested name when the query yields no row.
                val saved = resolver.query(uri, arrayOf(MediaStore.Downloads.DISPLAY_NAME), null, null, null)
                    ?.use { cur -> if (cur.moveToFirst()) cur.getString(0) else null } ?: name
                return SavedFile(saved, counted.count, "Download/BBSTerm", uri.toString())
            }

            override fun abort() {
                try {
                    // Deleting the pending row discards partial data. Failures are swallowed, so
                    // abort never throws.
                    resolver.delete(uri, null, null)
                } catch (e: Exception) {
                }
            }
        }
    }

    private fun treeFile(tree: Uri, name: String): SinkFile {
        val resolver = context.contentResolver
        // Files are created under the tree's root document, and the provider may change the name,
        // so commit queries it.
        val parentDoc = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        val doc = checkNotNull(DocumentsContract.createDocument(resolver, parentDoc, mime(name), name)) {
            "the folder refused the file (was it removed?)"
        }
        val out = checkNotNull(resolver.openOutputStream(doc)) { "could not open the file" }
        val counted = CountingStream(out.buffered(65536))
        return object : SinkFile {
            override val out: OutputStream = counted
            override fun commit(): SavedFile {
                val saved = resolver.query(doc, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
                    ?.use { cur -> if (cur.moveToFirst()) cur.getString(0) else null } ?: name
                return SavedFile(saved, counted.count, folderLabel(tree), doc.toString())
            }

            override fun abort() {
                try {
                    DocumentsContract.deleteDocument(resolver, doc)
                } catch (e: Exception) {
                }
            }
        }
    }

    private fun appFolderFile(name: String): SinkFile {
        // Uses filesDir/Download when getExternalFilesDir returns null.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: File(context.filesDir, "Download")
        dir.mkdirs()
        val target = uniqueFile(dir, name)
        val part = File(dir, ".${target.name}.part")
        val counted = CountingStream(part.outputStream().buffered(65536))
        return object : SinkFile {
            override val out: OutputStream = counted
            override fun commit(): SavedFile {
                // Uniqueness is checked again here because the target name may have been taken
                // since create. In that case the file gets a (n) suffix.
                val final = uniqueFile(dir, target.name)
                // If the rename fails, this throws and the .part file stays in place.
                check(part.renameTo(final)) { "could not rename the finished file" }
                return SavedFile(final.name, counted.count, dir.absolutePath, Uri.fromFile(final).toString())
            }

            override fun abort() {
                part.delete()
            }
        }
    }

    companion object {
        /** "Sources/f85.zip" → "Sources/f85 (1).zip" if the name is taken. */
        fun uniqueFile(dir: File, name: String): File {
            var f = File(dir, name)
            if (!f.exists()) return f
            // Splits at the last dot, so notes.tar.gz tries notes.tar (1).gz. A name without a dot
            // gets no extension, so README tries README (1).
            val base = name.substringBeforeLast('.', name)
            val ext = if ('.' in name) "." + name.substringAfterLast('.') else ""
            var n = 1
            // Counts up from 1 until a name is free. With f85.zip and f85 (1).zip taken, the
            // result is f85 (2).zip.
            while (f.exists()) f = File(dir, "$base ($n)$ext").also { n++ }
            return f
        }

        fun folderLabel(tree: Uri): String = try {
            val id = DocumentsContract.getTreeDocumentId(tree) // "primary:Download/BBS"
            // Keeps the path after the first colon. An empty path or any failure yields a generic
            // label.
            id.substringAfter(':').ifBlank { "the chosen folder" }
        } catch (e: Exception) {
            "the chosen folder"
        }
    }
}

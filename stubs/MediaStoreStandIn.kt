/*
 * Stand-in for the host's MediaStore provider (authority "media"), which Robolectric lacks. It keeps
 * the rows AndroidDownloads inserts and stores each row's file under root at RELATIVE_PATH /
 * DISPLAY_NAME, named ".pending-" + name while IS_PENDING is 1. Tests and the start call install().
 */
package net.drateria.bbsterm.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.android.controller.ContentProviderController

/**
 * Rows by id, each with the columns it was inserted with. A name taken in the folder gets " (n)"
 * before its extension, as the host's store does, and query reads the kept name back.
 */
class MediaStoreStandIn(val root: File) : ContentProvider() {
    private val rows = mutableMapOf<Long, ContentValues>()
    private var nextId = 0L

    /** The file a row's bytes are in now. */
    private fun file(v: ContentValues): File {
        val pending = if (v.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 1) ".pending-" else ""
        return File(root, v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/" + pending +
            v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
    }

    private fun row(uri: Uri) = rows[ContentUris.parseId(uri)] ?: throw FileNotFoundException("no row $uri")

    override fun onCreate() = true

    @Synchronized override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = ContentValues(values)
        val name = v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
        val dir = File(root, v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)).apply { mkdirs() }
        var kept = name
        var n = 0
        while (File(dir, kept).exists() || File(dir, ".pending-$kept").exists()) {
            kept = name.substringBeforeLast('.') + " (${++n})" + if ('.' in name) "." + name.substringAfterLast('.') else ""
        }
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, kept)
        file(v).createNewFile()
        rows[++nextId] = v
        return ContentUris.withAppendedId(uri, nextId)
    }

    @Synchronized override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(row(uri)), ParcelFileDescriptor.parseMode(mode))

    @Synchronized override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val v = row(uri)
        val before = file(v)
        v.putAll(values)
        before.renameTo(file(v))
        return 1
    }

    @Synchronized override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
        rows.remove(ContentUris.parseId(uri))?.let { file(it).delete(); 1 } ?: 0

    @Synchronized override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?,
    ): Cursor {
        val v = row(uri)
        val cols = projection ?: v.keySet().toTypedArray()
        return MatrixCursor(cols).apply { addRow(cols.map { v.get(it) }) }
    }

    override fun getType(uri: Uri): String? = row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE)

    companion object {
        /** Registers a stand-in for "media" whose files land under [root]. */
        fun install(root: File): MediaStoreStandIn =
            ContentProviderController.of(MediaStoreStandIn(root)).create(MediaStore.AUTHORITY).get()
    }
}

/*
 * Stand-in for the host's documents provider behind a folder the user picks with the system picker
 * (a SAF tree), which Robolectric lacks: each document is a file in one folder, root, and the tree
 * is that folder. Tests and the start call install() and hand out its tree or document URIs.
 */
package net.drateria.bbsterm.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.android.controller.ContentProviderController

/**
 * Answers what the app asks of a document: DocumentsContract's create and delete calls, the
 * name, size and date query, and opening. The folder's document id is [FOLDER], a file's is
 * "FOLDER/name"; a new document whose name is taken gets " (n)" before its extension.
 */
class DocumentsStandIn(val root: File) : ContentProvider() {

    private fun file(uri: Uri): File {
        val id = DocumentsContract.getDocumentId(uri)
        return when {
            id == FOLDER -> root
            id.startsWith("$FOLDER/") -> File(root, id.substringAfter('/'))
            else -> throw FileNotFoundException("no document $id")
        }
    }

    override fun onCreate() = true

    /** DocumentsContract.createDocument and deleteDocument arrive here, the document under "uri". */
    @Synchronized override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val uri = checkNotNull(extras?.getParcelable("uri", Uri::class.java))
        when (method) {
            "android:createDocument" -> {
                val wanted = checkNotNull(extras!!.getString(Document.COLUMN_DISPLAY_NAME))
                var name = wanted
                var n = 0
                while (!File(file(uri), name).createNewFile()) {
                    name = wanted.substringBeforeLast('.') + " (${++n})" +
                        if ('.' in wanted) "." + wanted.substringAfterLast('.') else ""
                }
                return Bundle().apply { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, "$FOLDER/$name")) }
            }
            "android:deleteDocument" -> if (!file(uri).delete()) throw FileNotFoundException("could not delete $uri")
            else -> throw UnsupportedOperationException(method)
        }
        return null
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val f = file(uri)
        if (!f.exists()) throw FileNotFoundException("no document $uri")
        val values = mapOf(
            Document.COLUMN_DISPLAY_NAME to f.name,
            Document.COLUMN_SIZE to f.length(),
            Document.COLUMN_LAST_MODIFIED to f.lastModified(),
        )
        val cols = projection ?: values.keys.toTypedArray()
        return MatrixCursor(cols).apply { addRow(cols.map { values[it] }) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    /** No types are kept. */
    override fun getType(uri: Uri): String? = null

    // Documents are made and removed through call(); the app never uses these.
    override fun insert(uri: Uri, values: ContentValues?): Uri = throw UnsupportedOperationException("not used")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException("not used")
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = throw UnsupportedOperationException("not used")

    /** The folder as the tree URI the folder picker answers with. */
    val tree: Uri get() = DocumentsContract.buildTreeDocumentUri(AUTHORITY, FOLDER)

    /** A file in the folder as the document URI the document picker answers with. */
    fun document(name: String): Uri = DocumentsContract.buildDocumentUri(AUTHORITY, "$FOLDER/$name")

    companion object {
        const val AUTHORITY = "net.drateria.bbsterm.stubs.documents"
        const val FOLDER = "primary:Transfers"

        /** Registers a stand-in whose folder is [root]. */
        fun install(root: File): DocumentsStandIn =
            ContentProviderController.of(DocumentsStandIn(root.apply { mkdirs() })).create(AUTHORITY).get()
    }
}

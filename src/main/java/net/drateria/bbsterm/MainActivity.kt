/*
 * Hosts the Compose UI in one activity and tells ConnectionService whether the app is on screen.
 * Creation enables edge-to-edge drawing, makes sure the service's notification channels exist,
 * sends volume keys to the music stream, then shows App inside a themed full-size Surface.
 */
package net.drateria.bbsterm

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import java.io.File
import net.drateria.bbsterm.data.Entry
import net.drateria.bbsterm.data.PhoneBook
import net.drateria.bbsterm.data.Settings
import net.drateria.bbsterm.data.SynctermList
import net.drateria.bbsterm.net.ConnectionService
import net.drateria.bbsterm.net.Session
import net.drateria.bbsterm.net.Sessions
import net.drateria.bbsterm.transfer.AndroidDownloads
import net.drateria.bbsterm.ui.EntryEditor
import net.drateria.bbsterm.ui.PhoneBookScreen
import net.drateria.bbsterm.ui.SettingsScreen
import net.drateria.bbsterm.ui.TerminalScreen

/**
 * BBSterm host activity. The [App] UI is delegated wholesale; the
 * platform-specific work is tracking visibility for the connection service
 * and making sure its notification channels exist.
 */
class MainActivity : ComponentActivity() {
    /**
     * Visibility turns true after the platform's start and false before its stop, so the service
     * sees the app as visible only between the two calls.
     */
    override fun onStart() { super.onStart(); ConnectionService.setAppVisible(true) }
    override fun onStop() { ConnectionService.setAppVisible(false); super.onStop() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        ConnectionService.ensureChannels(this)
        // Route the hardware volume keys to the media stream.
        volumeControlStream = AudioManager.STREAM_MUSIC
        setContent {
            MaterialTheme(colorScheme = Colors) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) { App() }
            }
        }
    }
}

/*
 * Runs the app's whole UI as a small state machine. App keeps the sorted phone-book entries, the
 * settings, the current page and the attached session in Compose state, and picks a screen from
 * the page. Every change to the list goes through save, which re-sorts and persists through
 * PhoneBook. Connecting first drops any earlier shared session and records the call. It then
 * builds a Session from the settings, publishes it through Sessions.current, starts the foreground
 * service and shows the terminal. Import and export use system document pickers and the
 * SynctermList text format.
 */

private val Colors = darkColorScheme(
    primary = Color(0xFF55FFFF),
    onPrimary = Color(0xFF000000),
    secondary = Color(0xFFFFFF55),
    background = Color(0xFF0A0A12),
    surface = Color(0xFF0A0A12),
    surfaceVariant = Color(0xFF1A1A26),
    onSurfaceVariant = Color(0xFFAAAAAA),
)

/** The whole UI: phone book ↔ edit entry ↔ settings ↔ live terminal. */
@Composable
fun App() {
    val ctx = LocalContext.current
    val book = remember { PhoneBook(ctx) }

    // Loaded once and kept sorted case-insensitively, so "alpha" comes before "Beta".
    var entries by remember { mutableStateOf(book.load().sortedBy { it.name.lowercase() }) }
    var settings by remember { mutableStateOf(Settings.load(ctx)) }
    // If a session is still held in Sessions.current, for example when the activity is recreated
    // while connected, the app opens straight on the terminal. Both page and session read it only
    // when first remembered.
    var page by remember { mutableStateOf<Page>(if (Sessions.current != null) Page.Term else Page.Book) }
    var session by remember { mutableStateOf(Sessions.current) }

    // Android 13+ needs a runtime permission for notifications. Asked on the first connect,
    // and never again afterward (see askNotificationsOnce below).
    val notifPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // The single path for list changes. It sorts and then writes the whole list, so the in-memory
    // order always matches what was stored.
    fun save(list: List<Entry>) {
        entries = list.sortedBy { it.name.lowercase() }
        book.save(entries)
    }

    // Only one session is live at a time: the previous one in Sessions.current is disconnected
    // before the new one replaces it.
    fun connect(e: Entry) {
        Sessions.current?.disconnect()
        // A call count of 4 becomes 5 and lastConnected becomes now. This is saved before
        // connecting, so the count sticks even if the connection fails.
        val updated = e.copy(lastConnected = System.currentTimeMillis(), calls = e.calls + 1)
        save(entries.map { if (it.id == e.id) updated else it })
        // The password is looked up by id, which copy leaves unchanged.
        val s = Session(updated, book.password(e.id))
        val app = ctx.applicationContext
        val folderName = settings.downloadFolder
        // The sink is a factory that captures the application context and the folder name at
        // connect time. Later settings changes therefore don't alter this session's downloads.
        s.downloadSink = { AndroidDownloads(app, folderName) }
        s.zmodemAutoStart = settings.zmodemAutoStart
        s.soundEnabled = settings.playSounds
        s.cacheRoot = File(app.filesDir, "syncterm-cache")
        s.tempDir = app.cacheDir
        Sessions.current = s
        session = s
        s.connect()
        ConnectionService.start(ctx)
        askNotificationsOnce(ctx, notifPermission)
        page = Page.Term
    }

    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        try {
            // The whole file is read into memory and decoded as UTF-8. A null stream throws at !!
            // and ends in the catch below.
            val text = ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() }.toString(Charsets.UTF_8)
            val found = SynctermList.parse(text)
            // Skip anything already listed (same host + port) so a re-import is safe.
            val known = entries.map { it.host.lowercase() to it.port }.toHashSet()
            // Matching uses lowercase host plus port. Host "Foo" on port 23 matches an existing
            // "foo" on 23 and is dropped, while the same host on 2323 is kept.
            val fresh = found.filter { it.entry.host.lowercase() to it.entry.port !in known }
            // Passwords are stored under the new entries' ids before those entries are saved.
            fresh.forEach { if (it.password != null) book.setPassword(it.entry.id, it.password) }   // keep the saved logins
            // If 10 boards are found and 3 are known, 7 are added and the toast reads "Imported 7
            // boards (3 already listed)".
            save(entries + fresh.map { it.entry })
            Toast.makeText(
                ctx,
                "Imported ${fresh.size} boards (${found.size - fresh.size} already listed)",
                Toast.LENGTH_LONG,
            ).show()
        } catch (e: Exception) {
            Toast.makeText(ctx, "Could not read that file: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    val exporter = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain")
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        try {
            // Writes the current sorted list. Stored passwords stay only in the book.
            ctx.contentResolver.openOutputStream(uri)!!.use {
                it.write(SynctermList.write(entries).toByteArray(Charsets.UTF_8))
            }
            Toast.makeText(ctx, "Exported ${entries.size} boards (passwords are not exported)", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Toast.makeText(ctx, "Could not write: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    // The page is captured in p so the smart cast to Page.Edit exposes p.entry.
    when (val p = page) {
        Page.Book -> Box(Modifier.fillMaxSize()) { PhoneBookScreen(
            entries = entries,
            onConnect = { connect(it) },
            onEdit = { page = Page.Edit(it) },
            onImport = { importer.launch(arrayOf("*/*")) },
            onExport = { exporter.launch("syncterm.lst") },
            onSettings = { page = Page.Prefs },
        ) }

        is Page.Edit -> {
            // System back returns to the book instead of leaving the activity.
            BackHandler { page = Page.Book }
            // Pad so fields don't slide under the status bar / display cutout.
            Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) { EntryEditor(
                original = p.entry,
                hasPassword = p.entry?.let { book.password(it.id) } != null,
                onSave = { e, pw ->
                    if (pw != null) book.setPassword(e.id, pw.ifEmpty { null })
                    save(if (entries.any { it.id == e.id }) entries.map { if (it.id == e.id) e else it } else entries + e)
                    page = Page.Book
                },
                onDelete = p.entry?.let { e ->
                    {
                        // onDelete is built only for an existing entry, so a new entry gives the
                        // editor no delete action.
                        book.setPassword(e.id, null)        // drop the secret with the entry
                        save(entries.filterNot { it.id == e.id })
                        page = Page.Book
                    }
                },
                onCancel = { page = Page.Book },
            ) }
        }

        Page.Prefs -> {
            BackHandler { page = Page.Book }
            Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) { SettingsScreen(
                s = settings,
                onChange = { settings = it; Settings.save(ctx, it) },
                onDone = { page = Page.Book },
            ) }
        }

        Page.Term -> {
            val s = session
            if (s == null) {
                // With no session to show, changing the page during composition falls back to the
                // book.
                page = Page.Book
            } else TerminalScreen(
                session = s,
                settings = settings,
                onBack = {
                    // Back leaves the session running; the next connect ends it.
                    session = null
                    page = Page.Book
                },
                onReconnect = { connect(s.entry) },
            )
        }
    }
}

/**
 * Ask for notification permission the first time a connection is made — never at app launch
 * and never again after that first ask. Does nothing below API 33, where notifications don't
 * need a runtime permission, or when it is already granted.
 */
private fun askNotificationsOnce(
    ctx: Context,
    notifPermission: ManagedActivityResultLauncher<String, Boolean>,
) {
    // POST_NOTIFICATIONS is a runtime permission only from API 33.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    val granted = ContextCompat.checkSelfPermission(
        ctx, Manifest.permission.POST_NOTIFICATIONS,
    ) == PackageManager.PERMISSION_GRANTED
    if (granted) return
    val prefs = ctx.getSharedPreferences("app", Context.MODE_PRIVATE)
    // The flag is written before launching, so the prompt is never repeated, even if the user
    // dismisses it or the app closes mid-dialog.
    if (prefs.getBoolean("askedNotifications", false)) return
    prefs.edit().putBoolean("askedNotifications", true).apply()
    notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
}

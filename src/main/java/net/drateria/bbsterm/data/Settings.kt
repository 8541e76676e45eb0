/*
 * Holds the app's user preferences as one immutable value and moves it to and from a private
 * SharedPreferences file named "settings", with one key per property under the property's own
 * name. load starts from a defaults instance, so any key that was never written takes its
 * constructor default, and a fresh install yields Settings(). save writes every field in a single
 * editor batch. To change a setting, copy the value with new fields and call save. The key strings
 * in load and save must stay in step, or a value saved under one key will never be read back.
 */
package net.drateria.bbsterm.data

import android.content.Context

/** App-wide preferences, persisted as simple SharedPreferences keys. */
data class Settings(
    val viewColumns: Int = 40,
    val followCursor: Boolean = true,
    val font: String = "IBM VGA 8x16",
    val smoothScaling: Boolean = false,
    val showKeyBar: Boolean = true,
    val showFunctionKeys: Boolean = false,
    val vibrateOnBell: Boolean = true,
    val keepScreenOn: Boolean = true,
    val iceColors: Boolean = false,
    val musicOnCsiM: Boolean = false,
    val playSounds: Boolean = true,
    val zmodemAutoStart: Boolean = true,
    val downloadFolder: String = ""
) {
    companion object {
        fun load(c: Context): Settings {
            val p = c.getSharedPreferences("settings", Context.MODE_PRIVATE)
            // This default instance supplies every fallback, so each default value is declared
            // only once, in the constructor.
            val d = Settings()
            // getString returns a nullable String, so the two string fields are guarded with the
            // elvis operator to keep the properties non-null.
            return Settings(
                viewColumns = p.getInt("viewColumns", d.viewColumns),
                followCursor = p.getBoolean("followCursor", d.followCursor),
                font = p.getString("font", d.font) ?: d.font,
                smoothScaling = p.getBoolean("smoothScaling", d.smoothScaling),
                showKeyBar = p.getBoolean("showKeyBar", d.showKeyBar),
                showFunctionKeys = p.getBoolean("showFunctionKeys", d.showFunctionKeys),
                vibrateOnBell = p.getBoolean("vibrateOnBell", d.vibrateOnBell),
                keepScreenOn = p.getBoolean("keepScreenOn", d.keepScreenOn),
                iceColors = p.getBoolean("iceColors", d.iceColors),
                musicOnCsiM = p.getBoolean("musicOnCsiM", d.musicOnCsiM),
                playSounds = p.getBoolean("playSounds", d.playSounds),
                zmodemAutoStart = p.getBoolean("zmodemAutoStart", d.zmodemAutoStart),
                downloadFolder = p.getString("downloadFolder", d.downloadFolder) ?: ""
            )
        }

        fun save(c: Context, s: Settings) {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a load right after save already sees the new values.
            c.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putInt("viewColumns", s.viewColumns)
                .putBoolean("followCursor", s.followCursor)
                .putString("font", s.font)
                .putBoolean("smoothScaling", s.smoothScaling)
                .putBoolean("showKeyBar", s.showKeyBar)
                .putBoolean("showFunctionKeys", s.showFunctionKeys)
                .putBoolean("vibrateOnBell", s.vibrateOnBell)
                .putBoolean("keepScreenOn", s.keepScreenOn)
                .putBoolean("iceColors", s.iceColors)
                .putBoolean("musicOnCsiM", s.musicOnCsiM)
                .putBoolean("playSounds", s.playSounds)
                .putBoolean("zmodemAutoStart", s.zmodemAutoStart)
                .putString("downloadFolder", s.downloadFolder)
                .apply()
        }
    }
}

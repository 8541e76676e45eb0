/*
 * Clears the window's keep-screen-on flag when its Compose effect is disposed; a null window makes
 * this a no-op.
 */
package net.drateria.bbsterm.ui

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

class WindowFlagDisposable(
    private val w: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        w?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}

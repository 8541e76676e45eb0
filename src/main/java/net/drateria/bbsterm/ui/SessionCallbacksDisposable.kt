/*
 * When its Compose effect is disposed, swaps the session's state-change and bell callbacks for
 * empty lambdas.
 */
package net.drateria.bbsterm.ui

import androidx.compose.runtime.DisposableEffectResult

import net.drateria.bbsterm.net.Session

class SessionCallbacksDisposable(
    private val session: Session,
) : DisposableEffectResult {
    override fun dispose() {
        session.onStateChange = {}
        session.onBell = {}
    }
}

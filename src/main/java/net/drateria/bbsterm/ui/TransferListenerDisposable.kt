/*
 * Compose disposal result that ends a transfer subscription: dispose detaches the given
 * transfer-state listener from the session and clears its upload-request handler.
 */
package net.drateria.bbsterm.ui

import androidx.compose.runtime.DisposableEffectResult

import net.drateria.bbsterm.net.Session

class TransferListenerDisposable(
    private val session: Session,
    private val listener: (net.drateria.bbsterm.transfer.Transfer) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        session.removeTransferListener(listener)
        session.onUploadRequest = null
    }
}

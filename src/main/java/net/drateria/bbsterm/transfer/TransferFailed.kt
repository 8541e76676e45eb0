/*
 * Signals a failure whose message run shows as the final progress text.
 */
package net.drateria.bbsterm.transfer

class TransferFailed(msg: String) : Exception(msg)

/*
 * Signals a local cancel; Transfer.run catches it and sends the cancel sequence.
 */
package net.drateria.bbsterm.transfer

class TransferCancelled : Exception("Cancelled")

/*
 * A single callback, with no arguments, fired on dismissal.
 */
package cz.dorvezo.softphone.chime.interfaces

interface OnDismissListener {
    fun onDismiss()
}

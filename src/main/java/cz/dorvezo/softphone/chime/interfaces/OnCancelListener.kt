/*
 * Reports a cancel click; the Boolean result goes back to the caller.
 */
package cz.dorvezo.softphone.chime.interfaces

interface OnCancelListener {
    fun onCancelClicked(): Boolean
}

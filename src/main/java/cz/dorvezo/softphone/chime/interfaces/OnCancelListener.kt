package cz.dorvezo.softphone.chime.interfaces

interface OnCancelListener {
    /**
     * @return true if the cancel was handled (e.g. a shown view was closed)
     */
    fun onCancelClicked(): Boolean
}

package cz.dorvezo.softphone.chime.mvxview

/**
 * The part common to the Chime screens hosting meeting actions: a progress dialog over the screen.
 */
interface ChimeBaseFragmentViewMvx {

    fun progressDialog(show: Boolean)

    interface Listener
}

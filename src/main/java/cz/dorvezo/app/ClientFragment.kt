/*
 * Finds the object that handles a fragment's callbacks by checking its parent fragment first and
 * then its hosting activity against an interface class, returning null when neither implements it;
 * implementers supply the no-argument form.
 */
package cz.dorvezo.app

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Helps locate the fragment's parent callback provider.
 */
interface ClientFragment<T : Any> {
    /**
     * When both implement the interface, the parent fragment wins; a fragment with no parent
     * fragment and no activity yields null.
     */
    fun getParentInterface(interfaceClass: Class<T>, fragment: Fragment): T? {
        fragment.parentFragment?.takeIf(fun(parent: Fragment): Boolean {
            return interfaceClass.isAssignableFrom(parent.javaClass)
        })?.let(fun(parent: Fragment): Any {
            return interfaceClass.cast(parent)
        })?.let { return@getParentInterface it as T }

        fragment.activity?.takeIf(fun(activity: FragmentActivity): Boolean {
            return interfaceClass.isAssignableFrom(activity.javaClass)
        })?.let(fun(activity: FragmentActivity): Any {
            return interfaceClass.cast(activity)
        })?.let { return@getParentInterface it as T }

        return null
    }

    /** Return the interface implemented by the parent Activity or parent Fragment. */
    fun getParentInterface(): T?
}

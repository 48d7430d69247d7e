package cz.dorvezo.softphone.keypad

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.View.OnHoverListener
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat

/**
 * Accessibility helpers for dial pad key.
 * This class general purpose transformations and implemented by class for each specific dial pad key.
 */
internal abstract class DialPadKeyAccessibilityDelegate : AccessibilityDelegateCompat(),
    OnHoverListener, View.OnClickListener, View.OnLongClickListener {

    companion object {
        fun delegate(view: View, delegate: DialPadKeyAccessibilityDelegate) {
            view.setOnTouchListener(null)
            ViewCompat.setAccessibilityDelegate(view, delegate)
        }

        fun clearDelegate(view: View) {
            ViewCompat.setAccessibilityDelegate(view, null)
            view.isLongClickable = true
            view.setOnClickListener(null)
            view.setOnLongClickListener(null)
            view.setOnHoverListener(null)
        }
    }

    /**
     * @param contentDescription normal description when user is just hovering over the dial pad key
     * @param keyAnnouncement keyAnnouncement of this dial pad key when clicked
     * @param longClick long click info if this key represents an action that is available through long click
     */
    data class DialPadKeyData(
        val contentDescription: String,
        val keyAnnouncement: String = contentDescription,
        val longClick: LongClickData? = null,
    )

    /**
     * Long click info if this key represents an action that is available through long click
     * @param announcement keyAnnouncement of long click event
     * @param description describing what will happen if you long click action
     */
    data class LongClickData(
        val announcement: String,
        val description: String,
    )

    //abstract method that delivers the necessary dial pad key info to functions based on each specific dial pad key
    abstract fun getKeyData(view: View): DialPadKeyData

    /**
     * onInitializeAccessibilityEvent will be called first for touch exploration then separately for each accessibility action.
     */
    override fun onInitializeAccessibilityEvent(host: View?, event: AccessibilityEvent?) {
        super.onInitializeAccessibilityEvent(host, event)
        if (host == null || event == null) return
        val data = getKeyData(host)

        when (event.eventType) {
            //the view has been clicked: announce the key
            AccessibilityEvent.TYPE_VIEW_CLICKED -> {
                sendAnnouncement(host, data.keyAnnouncement)
            }
            //the view has been long clicked: announce the long click action, if the key has one
            AccessibilityEvent.TYPE_VIEW_LONG_CLICKED -> {
                data.longClick?.let {
                    sendAnnouncement(host, it.announcement)
                }
            }
            //the view has gained accessibility focus
            AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED -> {
                //replace the description from AccessibilityEvent with our DialPadKey's contentDescription,
                // so all actions share the same text
                event.contentDescription = data.contentDescription
                val longClick: LongClickData? = data.longClick
                //add required delegates for custom actions
                //assigns an action listener called whenever a user clicks on this view
                host.setOnClickListener(this)
                host.setOnLongClickListener(this)
                host.setOnHoverListener(this)

                //label the long click action with the key's long click description,
                //or remove the action when the key has no long click
                ViewCompat.replaceAccessibilityAction(
                    host,
                    AccessibilityActionCompat.ACTION_LONG_CLICK,
                    longClick?.description,
                    null,
                )
                host.isLongClickable = longClick != null
            }
            else -> return
        }
    }

    private fun sendAnnouncement(view: View, announcement: String) {
        with(view.parent) {
            requestSendAccessibilityEvent(
                view,
                AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT)
                    .apply { contentDescription = announcement },
            )
        }
    }

    /**
     * Called each time any pointer (finger) enters, move inside, or exits the area of the view while in accessibility mode.
     * Android stops sending hover events when the user lifts the finger, without any action being triggered by our app
     */
    override fun onHover(v: View?, event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_HOVER_EXIT) {
            v?.let {
                val rect = Rect()
                it.getGlobalVisibleRect(rect)
                if (rect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    it.performClick()
                }
            }
        }
        return false
    }
}

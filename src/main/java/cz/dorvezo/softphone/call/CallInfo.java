/*
 * Plain mutable data holder: each field has one getter and one setter with no checks or
 * conversion, so whatever a caller stores, including null, is handed back unchanged. Nothing is
 * synchronized, so filling it in and reading it back belong on one thread or need outside
 * coordination.
 */
package cz.dorvezo.softphone.call;

/**
 * What the call screen shows about the controlled call.
 */
public class CallInfo {
    /**
     * Strings stay null and flags false until their setters run, so readers must cope with an
     * unset value.
     */
    private String mIncomingAccountTitle;
    private String mCurrentCallState;
    private boolean mCallHd;
    /**
     * Hold state is text rather than a flag, so any string, or null, is accepted as is.
     */
    private String mCallHoldState;
    private String mCallNumber;
    private String mCallUsername;
    private boolean mConferenceMode;
    private boolean mShowSwapCall;
    /**
     * Stays 0 until setBackgroundColor runs; the int is stored exactly as given.
     */
    private int mBackgroundColor;

    public String getIncomingAccountTitle() {
        return mIncomingAccountTitle;
    }

    public void setIncomingAccountTitle(String incomingAccountTitle) {
        mIncomingAccountTitle = incomingAccountTitle;
    }

    public String getCurrentCallState() {
        return mCurrentCallState;
    }

    public void setCurrentCallState(String currentCallState) {
        mCurrentCallState = currentCallState;
    }

    public boolean isCallHd() {
        return mCallHd;
    }

    public void setCallHd(boolean callHd) {
        mCallHd = callHd;
    }

    public String getCallHoldState() {
        return mCallHoldState;
    }

    public void setCallHoldState(String callHoldState) {
        mCallHoldState = callHoldState;
    }

    public String getCallNumber() {
        return mCallNumber;
    }

    public void setCallNumber(String callNumber) {
        mCallNumber = callNumber;
    }

    public String getCallUsername() {
        return mCallUsername;
    }

    public void setCallUsername(String callUsername) {
        mCallUsername = callUsername;
    }

    public boolean isConferenceMode() {
        return mConferenceMode;
    }

    public void setConferenceMode(boolean conferenceMode) {
        mConferenceMode = conferenceMode;
    }

    public boolean isShowSwapCall() {
        return mShowSwapCall;
    }

    public void setShowSwapCall(boolean showSwapCall) {
        mShowSwapCall = showSwapCall;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
    }
}

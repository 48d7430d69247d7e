/*
 * Builds a read-only recipient, subject and body prefill for emailing SIP logs. create() uses
 * native provisioning data when the app is provisioned, and otherwise the troubleshooting
 * setting's default action. A null result means there is no prefill.
 */
package cz.dorvezo.util;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.app.Application;

public class SipLogPrefill {
    private final String mRecipient;
    private final String mSubject;
    private final String mBody;

    /**
     * Used for the troubleshooting path, so only a recipient is known and subject and body stay
     * null.
     */
    private SipLogPrefill(String recipient) {
        mRecipient = recipient;
        mSubject = null;
        mBody = null;
    }

    public String getRecipient() {
        return mRecipient;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getBody() {
        return mBody;
    }

    public static SipLogPrefill create() {
        Application app = Application.instance();
        if (app.isProvisioned()) {
            return createFromProvisioning();
        }

        TroubleshootingSetting config = app.getTroubleshootingSetting();

        if (config != null) {
            return createTroubleshootingSetting(config);
        } else {
            return null;
        }
    }

    private static SipLogPrefill createTroubleshootingSetting(TroubleshootingSetting config) {
        TroubleshootingSetting.Action defaultAction = config.getDefaultAction();
        // Any non-email mode gives null, since there is no address to prefill.
        if (defaultAction.getMode() == TroubleshootingSetting.ActionMode.Email) {
            return new SipLogPrefill(defaultAction.getTarget());
        }
        return null;
    }

    @JNI
    private static native SipLogPrefill getSipLogPrefillNative();

    private static SipLogPrefill createFromProvisioning() {
        // A provisioned app with no linked native method gets null here, not the troubleshooting
        // fallback.
        try {
            return getSipLogPrefillNative();
        } catch (UnsatisfiedLinkError err) {
            return null;
        }
    }

    /**
     * No Java code calls this, so it is reached from native code and its parameter list must match
     * what that side expects.
     */
    @JNI
    private SipLogPrefill(String recipient, String subject, String body) {
        mRecipient = recipient;
        mSubject = subject;
        mBody = body;
    }

    public static SipLogPrefill mock() {
        return new SipLogPrefill("chuck@example.com", "Chuck Norris wants to have a word",
                "Now listen here boy...");
    }
}

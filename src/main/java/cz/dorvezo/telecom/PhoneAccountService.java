package cz.dorvezo.telecom;

import cz.dorvezo.app.Application;

/**
 * The service is responsible for initializing {@link android.telecom.PhoneAccount} to integrate with default dialer
 * app.
 *
 * @see android.telecom.PhoneAccount
 */
public interface PhoneAccountService extends Application.Service {

    /**
     * Enum controlling what mode the app runs in.
     */
    enum PhoneAccountMode {
        /**
         * Don't use phone accounts for anything (does not clean up phone accounts that are
         * already present though)
         */
        None,

        /**
         * Use self-managed phone accounts, use it to control the call screen from SIP while integrating with default dialer
         */
        SelfManaged,

        /**
         * Use system managed calls, to control call screen use internal InCallService
         */
        SystemManaged
    };

    /**
     * Changes the current phone account mode to the provided mode. The service evaluates whether the
     * {@link android.telecom.PhoneAccount} should be created or removed.
     * <p>
     * To change the phone account mode, the application must be set as default dialer app otherwise it will fail with
     * {@link PhoneAccountException}.
     *
     * @param mode the phone account mode to change
     * @throws PhoneAccountException if the application is not set as default dialer app or the service is not running.
     */
    void changePhoneAccountMode(PhoneAccountMode mode) throws PhoneAccountException;

    /**
     * Use this for deciding whether we should show system call screen instead of our own.
     * @return returns true if the default incall app is available, this is true only if PlatformPhoneService is ready
     */
    boolean shouldUseSystemCallScreen();

    /**
     * Try to lift waitForBindingToPlatformService if there is any pending {@link #shouldUseSystemCallScreen()}
     * Typically this is called after InCallService is successfully bound to the android framework.
     */
    void trySync();
    /**
     * An exception thrown by {@link PhoneAccountService}
     */
    class PhoneAccountException extends Exception {
        public PhoneAccountException() {
            super();
        }

        public PhoneAccountException(String message) {
            super(message);
        }

        public PhoneAccountException(String message, Throwable cause) {
            super(message, cause);
        }

        public PhoneAccountException(Throwable cause) {
            super(cause);
        }

        public PhoneAccountException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
            super(message, cause, enableSuppression, writableStackTrace);
        }
    }
}

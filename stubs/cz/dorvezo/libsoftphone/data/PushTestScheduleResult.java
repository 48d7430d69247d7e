// Stand-in for the libsoftphone engine's Java API: the outcome of scheduling a test push notification.
package cz.dorvezo.libsoftphone.data;

public enum PushTestScheduleResult {
    /** The push server will send the test push. */
    Success,
    /** The account is not registered, so the push server cannot be reached. */
    NotRegistered,
    /** The push server refused or could not be reached. */
    Failed
}

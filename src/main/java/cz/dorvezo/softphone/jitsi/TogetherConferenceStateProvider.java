package cz.dorvezo.softphone.jitsi;

/**
 * Tells whether the user takes part in a Together (web) conference.
 */
public interface TogetherConferenceStateProvider {
    boolean isInConference();
}

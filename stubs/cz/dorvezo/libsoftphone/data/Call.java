// Stand-in for the libsoftphone engine's Java API: the types describing a call.
package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.EnumSet;

/**
 * Namespace of the call types: its state, hold states, desired and actual media, recording and statistics.
 */
public final class Call {
    private Call() {
    }

    public enum State {
        Trying("Calling"),
        Ringing("Ringing"),
        IncomingTrying("Incoming call"),
        IncomingRinging("Incoming call"),
        IncomingIgnored("Incoming call"),
        IncomingAnswered("Answering"),
        Established("Connected"),
        IncomingRejected("Rejected"),
        IncomingMissed("Missed"),
        IncomingAnsweredElsewhere("Answered elsewhere"),
        IncomingForwarded("Forwarded"),
        Busy("Busy"),
        Unauthorized("Unauthorized"),
        Error("Call failed"),
        Terminated("Call ended");

        /** The states of a call that is over. */
        public static final EnumSet<State> TERMINAL_STATES =
                EnumSet.of(IncomingRejected, IncomingMissed, IncomingAnsweredElsewhere, IncomingForwarded, Busy, Unauthorized, Error, Terminated);
        /** The states of a call that goes on. */
        public static final EnumSet<State> NON_TERMINAL_STATES = EnumSet.complementOf(TERMINAL_STATES);

        private final String mLabel;

        State(String label) {
            mLabel = label;
        }

        public boolean isTerminal() {
            return TERMINAL_STATES.contains(this);
        }

        public boolean isFailed() {
            return this == Error;
        }

        @NonNull
        public String getLabel() {
            return mLabel;
        }
    }

    public enum AnswerIntent {
        Auto,
        VoiceOnly,
        VideoBothWays
    }

    public static final class DesiredMedia {
        public final boolean incomingVideoEnabled;
        public final boolean outgoingVideoEnabled;

        public DesiredMedia(boolean incomingVideoEnabled, boolean outgoingVideoEnabled) {
            this.incomingVideoEnabled = incomingVideoEnabled;
            this.outgoingVideoEnabled = outgoingVideoEnabled;
        }

        @NonNull
        public static DesiredMedia voiceOnly() {
            return new DesiredMedia(false, false);
        }
    }

    public static final class HoldStates {
        public final boolean local;
        public final boolean remote;

        public HoldStates(boolean local, boolean remote) {
            this.local = local;
            this.remote = remote;
        }

        public boolean isLocallyHeld() {
            return local;
        }

        public boolean isRemotelyHeld() {
            return remote;
        }

        public boolean isLocallyOrRemotelyHeld() {
            return local || remote;
        }
    }

    public static final class MediaStatus {
        public final Stream audio;

        public MediaStatus(@NonNull Stream audio) {
            this.audio = audio;
        }

        public static final class Stream {
            public final boolean incomingActive;
            public final boolean outgoingActive;
            /** RTP payload number of the codec received, null if none. */
            public final String incomingPayloadNumber;
            /** RTP payload number of the codec sent, null if none. */
            public final String outgoingPayloadNumber;

            public Stream(boolean incomingActive, boolean outgoingActive, @Nullable String incomingPayloadNumber,
                          @Nullable String outgoingPayloadNumber) {
                this.incomingActive = incomingActive;
                this.outgoingActive = outgoingActive;
                this.incomingPayloadNumber = incomingPayloadNumber;
                this.outgoingPayloadNumber = outgoingPayloadNumber;
            }
        }
    }

    public static final class RecordingStatus {
        public enum State {
            Stopped,
            Recording
        }

        public final State state;

        public RecordingStatus(@NonNull State state) {
            this.state = state;
        }
    }

    public static final class Statistics {
        /** Percentage of the received packets lost or late. */
        public final int jitterBufferPacketLossPercentage;
        /** Jitter of the network, in microseconds. */
        public final long meteredNetworkJitter;
        /** Average round trip time, in milliseconds, -1 if unknown. */
        public final int avgRoundTripTimeInMilliseconds;

        public Statistics(int jitterBufferPacketLossPercentage, long meteredNetworkJitter,
                          int avgRoundTripTimeInMilliseconds) {
            this.jitterBufferPacketLossPercentage = jitterBufferPacketLossPercentage;
            this.meteredNetworkJitter = meteredNetworkJitter;
            this.avgRoundTripTimeInMilliseconds = avgRoundTripTimeInMilliseconds;
        }
    }
}

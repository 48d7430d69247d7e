/*
 * Lists the fixed notification types, each with an integer id, and lets a type be written to and
 * read from a Parcel by that id. createFromId maps an id back to its constant or, when no constant
 * has that id, wraps it in an unknown type, so any id can still be represented. createDynamic
 * builds a type from a name instead of an id. All three kinds implement NotificationEmitter.Type
 * and expose an id and a readable name.
 */
package cz.dorvezo.softphone.notification;

import android.os.Parcel;
import android.os.Parcelable;

import cz.dorvezo.softphone.notification.impl.NotificationEmitter;
import cz.dorvezo.softphone.util.Utils;

import java.util.Arrays;
import java.util.Optional;

/**
 * Enum consisting of all notification types.
 */
public enum NotificationType implements NotificationEmitter.Type {
    /**
     * Ids must stay distinct, because tryCreateFromId returns the first constant with a matching
     * id and a parcel carries only the id.
     */
    MessageGeneral(100),
    MessageAutoHide(101),
    MissedCall(200),
    CallInProgress(300),
    CallPutOnHold(301),
    CallIncoming(302),
    CallIncomingAnsweredElsewhere(303),
    Voicemail(400),
    Push(500),
    BroadcastFail(-521101307),
    Chime(102),
    ;

    private final int mId;

    NotificationType(int id) {
        mId = id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the id is written; CREATOR reads it back and looks it up through tryCreateFromId.
        dest.writeInt(mId);
    }

    private static Optional<NotificationType> tryCreateFromId(int id) {
        // Linear scan over all constants; it gives an empty Optional when none matches.
        return Arrays.stream(values()).filter(notificationType -> notificationType.mId == id).findFirst();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public String getName() {
        // Example: MissedCall gives "MissedCall[200]".
        return name() + "[" + mId + "]";
    }

    public static final Parcelable.Creator<NotificationType> CREATOR = new Parcelable.Creator<NotificationType>() {
        @Override
        public NotificationType createFromParcel(Parcel source) {
            final int id = source.readInt();
            // Unlike createFromId, an id that matches no constant throws here instead of producing
            // an unknown type.
            return tryCreateFromId(id).orElseThrow(() -> new IllegalArgumentException("Failed to create NotificationType from parcel with id " + id));
        }

        @Override
        public NotificationType[] newArray(int size) {
            return new NotificationType[size];
        }
    };

    /**
     * Creates a dynamic notification type identified by the given name.
     */
    public static NotificationEmitter.Type createDynamic(String name) {
        return new DynamicNotificationType(name);
    }

    public static NotificationEmitter.Type createFromId(int id) {
        // Example: 200 gives MissedCall, while 999 gives an unknown type named "Unknown[999]".
        return tryCreateFromId(id)
                .map(NotificationEmitter.Type.class::cast)
                .orElseGet(() -> new UnknownNotificationType(id));
    }

    /**
     * Type identified by a name; its id is derived from the name and only the name is written to a parcel.
     */
    private static final class DynamicNotificationType implements NotificationEmitter.Type {
        private final int mId;
        private final String mName;

        private DynamicNotificationType(String name) {
            // The id is derived from the name through Utils.getUniqueIdFromString; since only the
            // name is parcelled, the id is derived again on read.
            mId = Utils.getUniqueIdFromString(name);
            mName = name;
        }

        private DynamicNotificationType(Parcel in) {
            // Reads the name and reuses the name constructor, so the id is derived the same way it
            // was for the original.
            this(in.readString());
        }

        @Override
        public int getId() {
            return mId;
        }

        @Override
        public String getName() {
            // Example: the name "chat" gives "Dynamic[chat]".
            return "Dynamic[" + mName + "]";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mName);
        }

        public static final Parcelable.Creator<DynamicNotificationType> CREATOR = new Parcelable.Creator<DynamicNotificationType>() {
            @Override
            public DynamicNotificationType createFromParcel(Parcel source) {
                return new DynamicNotificationType(source);
            }

            @Override
            public DynamicNotificationType[] newArray(int size) {
                return new DynamicNotificationType[size];
            }
        };
    }

    /**
     * Type holding only an integer id that matches none of the known types. Data is single integer so there is
     * no problem with this type going between processes.
     */
    private static final class UnknownNotificationType implements NotificationEmitter.Type {
        private final int mId;

        private UnknownNotificationType(int id) {
            mId = id;
        }

        private UnknownNotificationType(Parcel in) {
            // Reads the single int that writeToParcel wrote.
            mId = in.readInt();
        }

        @Override
        public int getId() {
            return mId;
        }

        @Override
        public String getName() {
            return "Unknown[" + mId + "]";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mId);
        }

        public static final Parcelable.Creator<UnknownNotificationType> CREATOR = new Parcelable.Creator<UnknownNotificationType>() {
            @Override
            public UnknownNotificationType createFromParcel(Parcel source) {
                return new UnknownNotificationType(source);
            }

            @Override
            public UnknownNotificationType[] newArray(int size) {
                return new UnknownNotificationType[size];
            }
        };
    }
}

package cz.dorvezo.data;

/**
 * A ringtone or notification tone: a {@link android.net.Uri} of a sound, or the name of a tone bundled with the app
 * ("default" for the system tone, "silent" for none).
 */
public class RingtoneItem {
    private final Object mResource;

    public RingtoneItem(Object resource) {
        mResource = resource;
    }

    public Object getResource() {
        return mResource;
    }
}

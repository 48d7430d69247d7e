package cz.dorvezo.util;

/**
 * Where the troubleshooting (SIP log) report goes when the app is not provisioned yet.
 */
public class TroubleshootingSetting {

    public enum ActionMode {
        /** the log is mailed to {@link Action#getTarget()} */
        Email,
        /** the log is uploaded to the URL {@link Action#getTarget()} */
        Upload
    }

    public static class Action {
        private final ActionMode mMode;
        private final String mTarget;

        public Action(ActionMode mode, String target) {
            mMode = mode;
            mTarget = target;
        }

        public ActionMode getMode() {
            return mMode;
        }

        public String getTarget() {
            return mTarget;
        }
    }

    private final Action mDefaultAction;

    public TroubleshootingSetting(Action defaultAction) {
        mDefaultAction = defaultAction;
    }

    public Action getDefaultAction() {
        return mDefaultAction;
    }
}

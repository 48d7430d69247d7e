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
        private final ActionMode mode;
        private final String target;

        public Action(ActionMode mode, String target) {
            this.mode = mode;
            this.target = target;
        }

        public ActionMode getMode() {
            return mode;
        }

        public String getTarget() {
            return target;
        }
    }

    private final Action defaultAction;

    public TroubleshootingSetting(Action defaultAction) {
        this.defaultAction = defaultAction;
    }

    public Action getDefaultAction() {
        return defaultAction;
    }
}

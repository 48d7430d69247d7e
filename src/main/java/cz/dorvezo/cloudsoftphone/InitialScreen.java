/*
 * Reads the login screen settings from an Xml element. Each field is the trimmed text of the child
 * with the same name, and the first troubleshooting child feeds the nested Troubleshooting. value
 * never returns null, so a missing child or a missing troubleshooting element gives empty strings.
 */
package cz.dorvezo.cloudsoftphone;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.util.TroubleshootingSetting;

/**
 * The login screen shown before the application is provisioned, as described by the asset initialScreen.xml:
 * its texts, the URL the provisioning is downloaded from and where troubleshooting reports go.
 */
public class InitialScreen {

    public static class Troubleshooting {
        public final String mode;
        public final String target;

        Troubleshooting(@Nullable Xml xml) {
            mode = value(xml, "mode");
            target = value(xml, "target");
        }

        @NonNull
        public TroubleshootingSetting toTroubleshootingSetting() {
            // Only the mode "upload", in any letter case, picks Upload; anything else, including
            // the empty string from a missing element, picks Email.
            final TroubleshootingSetting.ActionMode actionMode = "upload".equalsIgnoreCase(mode)
                    ? TroubleshootingSetting.ActionMode.Upload : TroubleshootingSetting.ActionMode.Email;
            return new TroubleshootingSetting(new TroubleshootingSetting.Action(actionMode, target));
        }
    }

    public final String title;
    public final String text;
    public final String cloudIdHint;
    public final String usernameHint;
    public final String passwordHint;
    public final String loginButton;
    /** the provisioning URL, with the placeholders %cloudId%, %username% and %password% */
    public final String provisioningUrl;
    @NonNull
    public final Troubleshooting troubleshooting;

    public InitialScreen(@NonNull Xml xml) {
        title = value(xml, "title");
        text = value(xml, "text");
        cloudIdHint = value(xml, "cloudIdHint");
        usernameHint = value(xml, "usernameHint");
        passwordHint = value(xml, "passwordHint");
        loginButton = value(xml, "loginButton");
        provisioningUrl = value(xml, "provisioningUrl");
        Xml troubleshootingXml = null;
        // Only the first troubleshooting child is used. When there is none, Troubleshooting gets
        // null and all its values are empty.
        for (Xml child : xml.getChildren()) {
            if ("troubleshooting".equals(child.getName())) {
                troubleshootingXml = child;
                break;
            }
        }
        troubleshooting = new Troubleshooting(troubleshootingXml);
    }

    @NonNull
    private static String value(@Nullable Xml xml, String name) {
        final String value = xml == null ? null : xml.getChildValue(name);
        // A missing child and an empty one both become "", and surrounding whitespace is removed.
        return TextUtils.isEmpty(value) ? "" : value.trim();
    }
}

/*
 * Keeps the app's telecom calling account in line with the call integration setting stored in the
 * GUI context. CallIntegrationMode turns that setting into a PhoneAccountMode. trySync reads the
 * setting and calls changePhoneAccountMode, logging any failure instead of throwing it. A change
 * always runs in a fixed order: check permissions, unregister every calling account, confirm none
 * remain, register one account for the target mode unless it is None, then confirm the detected
 * mode matches the target. The current mode is inferred from which kind of account handle
 * TelecomUtil finds.
 */
package cz.dorvezo.softphone.telecom;

import android.Manifest;
import android.content.ComponentName;
import android.graphics.drawable.Icon;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.telecom.PhoneAccountService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Optional;

public class PhoneAccountServiceImpl extends ServiceManager.RuntimeService<Application.Service>
        implements PhoneAccountService {
    private static final Log LOG = new Log(PhoneAccountServiceImpl.class);

    @Override
    public void onServiceCreated() { }

    public enum CallIntegrationMode {
        Managed,
        BestEffort,
        Off;

        /**
         * Empty when no GuiContext instance exists; any stored value other than "managed" or
         * "bestEffort" becomes Off.
         */
        public static Optional<CallIntegrationMode> getCurrent() {
            return Optional.ofNullable(GuiContext.peekInstance())
                    .map(guiContext -> switch (guiContext.callIntegrationMode.get()) {
                                case "managed" -> Managed;
                                case "bestEffort" -> BestEffort;
                                default -> Off;
                            });
        }

        public PhoneAccountMode toPhoneAccountMode() {
            return switch (this) {
                case Managed -> PhoneAccountMode.SystemManaged;
                case BestEffort -> PhoneAccountMode.SelfManaged;
                case Off -> PhoneAccountMode.None;
            };
        }
    }

    @Override
    public void changePhoneAccountMode(PhoneAccountMode mode) throws PhoneAccountException {
        PhoneAccountMode currentPhoneAccountMode = getCurrentPhoneAccountMode();
        // Returning early avoids unregistering and re-registering an account that already matches
        // the requested mode.
        if (currentPhoneAccountMode == mode) {
            LOG.info("Ignoring request to change calling account. Already have identical in mode " + currentPhoneAccountMode.name());
            return;
        }
        LOG.info("Switching calling account from " + currentPhoneAccountMode.name() + " to " + mode.name());

        try {
            // Permissions are checked before anything is unregistered, so a missing
            // READ_PHONE_STATE leaves the existing account untouched.
            assertHasPermissions(mode);
        } catch (PhoneAccountException e) {
            throw new PhoneAccountException("Precondition checks failed", e);
        }

        // Every calling account is removed before the new one is added, so the post-check sees
        // only the freshly registered account.
        TelecomUtil.unregisterAllCallingAccounts(this);

        try {
            assertNoAccountsActive();
            if (mode != PhoneAccountMode.None) {
                addCallingAccount(mode);
            }
        } catch (PhoneAccountException e) {
            throw new PhoneAccountException("Transition checks failed", e);
        }

        try {
            assertValidAccountRegistered(mode);
        } catch (PhoneAccountException e) {
            throw new PhoneAccountException("Postcondition checks failed", e);
        }

        LOG.info("Successfully switched calling account to " + mode.name());
    }

    @Override
    public boolean shouldUseSystemCallScreen() {
        // When no GuiContext exists the mode defaults to BestEffort, so the result is true only
        // for Managed mode with READ_PHONE_STATE granted.
        return CallIntegrationMode.getCurrent().orElse(CallIntegrationMode.BestEffort) == CallIntegrationMode.Managed &&
                hasCallStatePermission();
    }

    @Override
    public void trySync() {
        try {
            var newMode = CallIntegrationMode.getCurrent()
                    .orElseThrow(() -> new PhoneAccountException("Failed to get current call integration mode"))
                    .toPhoneAccountMode();
            LOG.debug("Trying to change calling account to " + newMode);
            changePhoneAccountMode(newMode);
        } catch (PhoneAccountException e) {
            // The full stack trace, including the cause chain built by changePhoneAccountMode, is
            // rendered into a string so it fits in one log entry.
            var stringWriter = new StringWriter();
            var printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            LOG.error("Error while attempting account change " + stringWriter);
        }
    }

    private PhoneAccountMode getCurrentPhoneAccountMode() {
        // System-managed is tested first, so if both kinds of handle are present the result is
        // SystemManaged.
        if (TelecomUtil.findSystemManagedPhoneAccountHandle().isPresent()) {
            return PhoneAccountMode.SystemManaged;
        }

        if (TelecomUtil.findSelfManagedPhoneAccountHandle().isPresent()) {
            return PhoneAccountMode.SelfManaged;
        }

        return PhoneAccountMode.None;
    }

    private void addCallingAccount(PhoneAccountMode mode) {
        Icon appIcon = DrawableUtil.getApplicationIcon(this);
        String appName = AndroidUtil.getResources().getString(R.string.app_name);

        // The application name fills both name arguments, and the final flag is true only for
        // SelfManaged, so SystemManaged registers with false.
        TelecomUtil.registerCallingAccount(
                this,
                appName,
                appName,
                appIcon,
                new ComponentName(this, ConnectionService.class),
                mode == PhoneAccountMode.SelfManaged
        );
    }

    private boolean hasCallStatePermission() {
        return Permission.check(Manifest.permission.READ_PHONE_STATE);
    }

    private void assertHasPermissions(PhoneAccountMode mode) throws PhoneAccountException {
        if (mode == PhoneAccountMode.None) {
            return;
        }

        if (!hasCallStatePermission()) {
            throw new PhoneAccountException("Missing permission READ_PHONE_STATE");
        }
    }

    private void assertNoAccountsActive() throws PhoneAccountException {
        // The match-all filter lists every handle; an empty Optional counts as success, the same
        // as an empty list.
        boolean success = TelecomUtil.filterPhoneAccountHandles(phoneAccountHandle -> true)
                .map(List::isEmpty)
                .orElse(true);

        if (!success) {
            throw new PhoneAccountException("Not all accounts removed");
        }
    }

    private void assertValidAccountRegistered(PhoneAccountMode mode) throws PhoneAccountException {
        // For None this additionally requires that no account of any kind remains, beyond the mode
        // comparison below.
        if (mode == PhoneAccountMode.None) {
            assertNoAccountsActive();
        }

        PhoneAccountMode currentPhoneAccountMode = getCurrentPhoneAccountMode();

        if (currentPhoneAccountMode != mode) {
            throw new PhoneAccountException("Account for mode " + mode.name() + " not registered. Got " + currentPhoneAccountMode);
        }
    }
}

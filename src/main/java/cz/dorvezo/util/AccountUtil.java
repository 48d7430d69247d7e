/*
 * Static helpers that read account settings from the registration layer of Instance and turn them
 * into list rows, display names and on/off flags. Most lookups open an AccountXml by id or index
 * inside try-with-resources, so each one is closed once its string settings have been read.
 * getAccounts is different: it returns the result of clone() for each account. Boolean settings
 * are stored as strings and count as on only when they equal "1". getDndActiveAccount and
 * getAutoAnswerEnabledAccount check the default account first, then the other enabled accounts in
 * the order the registration returns them.
 */
package cz.dorvezo.util;

import android.text.TextUtils;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.ItemData;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.key.IncomingCallsMode;
import cz.dorvezo.settings.ListData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class AccountUtil {
    /**
     * Each enabled account becomes a ListData row through getData, and Util.convertToKeyValue then
     * turns the rows into key/value items.
     */
    public static List<ItemData<String>> getEnabledAccountsKeyValue() {
        return Util.convertToKeyValue(getEnabledAccounts());
    }

    public static List<ItemData<String>> getDisabledAccountsKeyValue() {
        return Util.convertToKeyValue(getDisabledAccounts());
    }

    /**
     * Indexes are walked in the order getEnabledAccountIndexes yields them. Each account is closed
     * right after getData has copied its id, title, mode and type into a ListData, so the returned
     * list holds no open AccountXml.
     */
    public static List<ListData> getEnabledAccounts() {
        List<ListData> data = new ArrayList<>();
        for (int accountIndex : Instance.Registration.getEnabledAccountIndexes()) {
            try (AccountXml account = Instance.Registration.getAccount(accountIndex)) {
                data.add(getData(account));
            }
        }
        return data;
    }

    /**
     * The array length is fixed from getAccountCount at the start, and slots 0 to count-1 are
     * filled by index. With no accounts the result is an empty array.
     */
    public static AccountXml[] getAccounts() {
        AccountXml[] accountXmlArray = new AccountXml[Instance.Registration.getAccountCount()];
        for (int i = 0; i < accountXmlArray.length; i++) {
            accountXmlArray[i] = Instance.Registration.getAccount(i).clone();
        }
        return accountXmlArray;
    }

    /**
     * Works like getEnabledAccounts, but walks the disabled indexes instead.
     */
    public static List<ListData> getDisabledAccounts() {
        List<ListData> data = new ArrayList<>();
        for (int accountIndex : Instance.Registration.getDisabledAccountIndexes()) {
            try (AccountXml account = Instance.Registration.getAccount(accountIndex)) {
                data.add(getData(account));
            }
        }
        return data;
    }

    /**
     * Collects every account into an array before any deletion starts, then deletes each one by
     * its id rather than by index.
     */
    public static void deleteAllAccounts() {
        Arrays.stream(getAccounts()).forEach(accountXml -> Instance.Registration.deleteAccount(accountXml.getId()));
    }

    /**
     * Returns null when no account has that id. Otherwise it returns the title, or the username
     * when the title is null or empty; the username may itself be empty.
     */
    public static String getAccountName(String accountId) {
        try (AccountXml accountXml = Instance.Registration.getAccount(accountId)) {
            if (accountXml == null) {
                return null;
            }
            String name = accountXml.getString("title");
            if (TextUtils.isEmpty(name)) {
                name = accountXml.getString("username");
            }
            return name;
        }
    }

    /**
     * Maps the effective incoming-calls mode string to the ListData enum. "push" gives Push,
     * "keepAwake" gives Background, and anything else, null included, gives Off. isDefault uses
     * Objects.equals, so a null id also matches a null default id.
     */
    public static ListData getData(AccountXml account) {
        String title = account.getString("title");
        String mode = IncomingCallsMode.getEffectiveIncomingCallsMode(account);
        String id = account.getId();
        boolean isDefault = Objects.equals(id, Instance.Registration.getDefaultAccountId());
        ListData.IncomingCallMode incomingCallMode;
        if (TextUtils.equals(mode, "push")) {
            incomingCallMode = ListData.IncomingCallMode.Push;
        } else if (TextUtils.equals(mode, "keepAwake")) {
            incomingCallMode = ListData.IncomingCallMode.Background;
        } else {
            incomingCallMode = ListData.IncomingCallMode.Off;
        }
        return new ListData(id, incomingCallMode, title, isDefault, account.getType().toString());
    }

    /**
     * True when the account has a non-empty forwardingNumber and forwardingEnabled is "1", or when
     * the app-wide GuiContext forwarding flag is on and the global number is non-empty. An unknown
     * id returns false before GuiContext is read. Example: the account has forwardingEnabled "1"
     * but an empty number, while the global flag is true with a number set; the result is true.
     */
    public static boolean isAccountForwardingEnabled(String accountId) {
        try (AccountXml account = Instance.Registration.getAccount(accountId)) {
            if (account == null) return false;
            String forwarding = account.getString("forwardingNumber");
            String forwardingEnabled = account.getString("forwardingEnabled");
            return (!TextUtils.isEmpty(forwarding) && !TextUtils.isEmpty(forwardingEnabled)
                    && forwardingEnabled.equalsIgnoreCase("1"))
                    || (GuiContext.instance().forwardingEnabled.get() &&
                    !TextUtils.isEmpty(GuiContext.instance().forwardingNumber.get()));
        }
    }

    /**
     * Only "1" enables the header. A missing or empty value, or any other value such as "true",
     * gives false.
     */
    public static boolean isAccountLevelDiversionHeaderEnabled(String accountId) {
        try (AccountXml account = Instance.Registration.getAccount(accountId)) {
            if (account == null) return false;
            String allowDiversionHeaderEnabled = account.getString("allowDiversionHeader");
            return !TextUtils.isEmpty(allowDiversionHeaderEnabled) && allowDiversionHeaderEnabled.equalsIgnoreCase("1");
        }
    }

    /**
     * Matches "1" exactly, with no case folding. An unknown account gives false.
     */
    public static boolean isAutoAnswerEnabled(String accountId) {
        try (AccountXml account = Instance.Registration.getAccount(accountId)) {
            if (account == null) return false;
            String autoAnswerEnabled = account.getString("appInitiatedAutoAnswerEnabled");
            return !TextUtils.isEmpty(autoAnswerEnabled) && autoAnswerEnabled.equals("1");
        }
    }

    public static boolean isAnyAccountKeepAwake() {
        return IncomingCallsMode.isAnyAccountKeepAwake();
    }

    public static boolean isAnyAccountPush() {
        return IncomingCallsMode.isAnyAccountPush();
    }

    public static boolean isIncomingCallsEnabled() {
        return IncomingCallsMode.isIncomingCallsEnabled();
    }

    /**
     * Video counts as enabled when any account has a non-empty codec order, in either the normal
     * list or the 3G list. The first such account ends the search.
     */
    public static boolean isAnyAccountVideoEnabled() {
        if (Instance.Registration.getAccountCount() == 0) {
            return false;
        }

        for (int i = 0; i < Instance.Registration.getAccountCount(); i++) {
            AccountXml account = Instance.Registration.getAccount(i);
            String videoCodecOrder = account.getString("videoCodecOrder");
            String videoCodecOrder3G = account.getString("videoCodecOrder3G");
            if (!TextUtils.isEmpty(videoCodecOrder) || !TextUtils.isEmpty(videoCodecOrder3G)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Counts accounts through getAccounts, which clones every account, and compares the count with
     * the GuiContext limit. Example: with maxAccounts 5 and 5 existing accounts, the result is
     * false.
     */
    public static boolean isAddNewAccountAllowed() {
        return getAccounts().length < GuiContext.instance().maxAccounts.get();
    }

    /**
     * Declared native, so its body lives in a native library reached through JNI.
     */
    @JNI
    public static native AccountXml getAccountWithTemplateDefaults(String accountName);

    /**
     * The default account wins whenever DND is active on it, even if other accounts also have DND
     * active. Otherwise the result is the first other enabled account with DND active, or null if
     * there is none.
     */
    public static String getDndActiveAccount() {
        String defaultAccountId = Instance.Registration.getDefaultAccountId();
        if (AccountUtil.isDndActive(defaultAccountId))
            return defaultAccountId;

        for (String accountId : Instance.Registration.getEnabledAccounts()) {
            if (!accountId.equals(defaultAccountId) && isDndActive(accountId))
                return accountId;
        }
        return null;
    }

    public static boolean isDndActive(String accountId) {
        return Instance.Registration.isDndActive(accountId);
    }

    /**
     * Uses the same search order as getDndActiveAccount, but tests the
     * appInitiatedAutoAnswerEnabled setting. A missing default account gives false in
     * isAutoAnswerEnabled, so the loop still runs.
     */
    public static String getAutoAnswerEnabledAccount() {
        String defaultAccountId = Instance.Registration.getDefaultAccountId();
        if (AccountUtil.isAutoAnswerEnabled(defaultAccountId))
            return defaultAccountId;

        for (String accountId : Instance.Registration.getEnabledAccounts()) {
            if (!accountId.equals(defaultAccountId) && isAutoAnswerEnabled(accountId))
                return accountId;
        }
        return null;
    }

    /**
     * An unknown account falls back to "full". The stored values "none" and "sender" pass through,
     * and any other string maps to "full", so callers see only these three values.
     */
    public static String getMessagePreviewMode(String accountId) {
        try (AccountXml accountXml = Instance.Registration.getAccount(accountId)) {
            if (accountXml == null) {
                return "full";
            }
            switch (accountXml.getString("messagePreview")) {
                case "none":
                    return "none";
                case "sender":
                    return "sender";
                case "full":
                default:
                    return "full";
            }
        }
    }

    /**
     * A null id means the default account is checked, and a missing account gives false. The
     * account enters try-with-resources only after the null check, so it is closed once the
     * setting has been read.
     */
    public static boolean isNotifyCallAnsweredElsewhereEnabled(String accountId) {
        AccountXml accountXml;
        if (accountId != null)
            accountXml = Instance.Registration.getAccount(accountId);
        else
            accountXml = Instance.Registration.getDefaultAccount();
        if (accountXml == null) {
            return false;
        }
        try (AccountXml account = accountXml) {
            String notifyCallAnsweredElsewhereEnabled = account.getString("saveAndNotifyCallsAnsweredElseWhere");
            return notifyCallAnsweredElsewhereEnabled.equals("1");
        }
    }
}

/*
 * Static helpers for calling back from the call history and for related checks. performCallAction
 * is the entry point: it drops empty numbers. When the same-account call-back setting is on and
 * the record has an account, it goes through callUsingSameAccount. That dials on the account if it
 * exists and is enabled, and otherwise shows a dialog offering to dial without an account name.
 * The other helpers flatten history groups, ask the events store about recording-protected events,
 * and pick the history fragment from the configured call log sources.
 */
package cz.dorvezo.softphone.history;

import android.app.AlertDialog;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.history.fragment.BaseHistoryFragment;
import cz.dorvezo.softphone.history.fragment.BroadsoftHistoryFragment;
import cz.dorvezo.softphone.history.fragment.HistoryFragment;
import cz.dorvezo.softphone.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HistoryUtil {
    private static final Log LOG = new Log(HistoryUtil.class);

    /**
     * Dials through the given account only when it is both known and enabled. A missing account
     * and a disabled one both go to the dialog, which tells them apart by whether account is null.
     */
    public static void callUsingSameAccount(String accountName, StreamParty streamParty, DialActionSet dialAction) {
        AccountXml account = Instance.Registration.getAccount(accountName);
        if (account != null && Instance.Registration.isAccountEnabled(accountName)) {
            Utils.performCallAction(streamParty, dialAction, "history", null, accountName);
        } else {
            displayAccountDisabledDialog(account, streamParty, dialAction);
        }
    }

    public static void displayAccountDisabledDialog(AccountXml account, StreamParty streamParty, DialActionSet dialAction) {
        // Without a default account there is nothing to fall back to, so only a toast is shown.
        AccountXml defaultAccount = Instance.Registration.getDefaultAccount();
        if (defaultAccount == null) {
            Utils.displayNoAccountToast();
            return;
        }

        String defaultAccountTitle = defaultAccount.getString("title");

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(AndroidUtil.getContext());
        if (account == null) {
            alertBuilder.setMessage(AndroidUtil.getResources().getString(R.string.call_back_account_unavailable, defaultAccountTitle));
        } else {
            String accountTitle = account.getString("title");
            alertBuilder.setMessage(AndroidUtil.getResources().getString(R.string.call_back_account_disabled, defaultAccountTitle, accountTitle));
        }
        // The dialog cannot be cancelled by back or outside taps, so the user must choose OK,
        // which dials without passing an account name, or Cancel, which does nothing.
        alertBuilder.setCancelable(false)
                .setPositiveButton(AndroidUtil.getResources().getString(android.R.string.ok),
                        (dialog, which) -> {
                            Utils.performCallAction(streamParty, dialAction, "History", null);
                        })
                .setNegativeButton(AndroidUtil.getResources().getString(android.R.string.cancel), null)
                .create().show();
    }

    /**
     * Collects distinct non-null account names in first-seen order; records on accounts A, null,
     * B, A give [A, B].
     */
    protected static ArrayList<String> getHistoryGroupAccounts(HistoryGroup group) {
        ArrayList<String> accounts = new ArrayList<>();
        for (CallEvent historyRecord : group) {
            String account = historyRecord.getAccountName();
            if (account != null && !accounts.contains(account)) {
                accounts.add(account);
            }
        }
        return accounts;
    }

    /**
     * Asks the events store for legacy call history events with a protected recording; true when
     * the fetch returns at least one.
     */
    public static boolean hasRecordingProtectedInHistory() {
        CallEventQuery query = new CallEventQuery();
        query.streamKey = StreamQuery.legacyCallHistoryStreamKey();
        query.withRecordingProtected = true;
        return Instance.Events.fetch(query).events.length > 0;
    }

    /**
     * Same check, limited to the given event ids rather than to a stream.
     */
    public static boolean hasRecordingProtectedByIds(@NonNull Collection<Long> ids) {
        CallEventQuery query = new CallEventQuery();
        query.eventIds = ids.toArray(new Long[0]);
        query.withRecordingProtected = true;
        return Instance.Events.fetch(query).events.length > 0;
    }

    /**
     * Checks events that are already loaded and stops at the first protected one; empty input
     * gives false.
     */
    public static boolean hasRecordingProtected(@NonNull Collection<CallEvent> events) {
        for (CallEvent event : events) {
            if (event.hasRecordingProtected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps group order and the order of events inside each group.
     */
    public static List<CallEvent> getCallEvents(@NonNull Collection<HistoryGroup> historyGroups) {
        List<CallEvent> callEvents = new ArrayList<>();
        for (HistoryGroup group : historyGroups) {
            callEvents.addAll(group);
        }
        return callEvents;
    }

    public static void performCallAction(@NonNull final StreamParty streamParty,
                                         String account,
                                         DialActionSet dialAction) {

        // A party without a transport URI cannot be dialed, so the request is only logged.
        if (TextUtils.isEmpty(streamParty.getCurrentTransportUri())) {
            LOG.debug("Can't call empty number");
            return;
        }

        final SoftphoneGuiContext guiContext = SoftphoneGuiContext.instance();

        // Needs both the user setting and a non-empty account from the record; otherwise the call
        // goes out without an account name and no dialog can appear.
        if (guiContext.callBackUsingSameAccount.get() && !TextUtils.isEmpty(account)) {
            HistoryUtil.callUsingSameAccount(account, streamParty, dialAction);
        } else {
            Utils.performCallAction(streamParty, dialAction, "history", null);
        }
    }

    /**
     * Any source string containing eventhistory in any letter case, such as
     * EventHistory,broadsoft, selects HistoryFragment; every other value selects
     * BroadsoftHistoryFragment.
     */
    public static BaseHistoryFragment getHistoryFragment() {
        String source = getHistorySources();
        if (source.toLowerCase().contains("eventhistory")) {
            return new HistoryFragment();
        } else {
            return new BroadsoftHistoryFragment();
        }
    }

    /**
     * Read fresh on each call, so a changed setting applies to the next fragment created.
     */
    public static String getHistorySources() {
        return  SoftphoneGuiContext.instance().callLogSources.get();
    }

}

/*
 * Checks how the app's calls reach the phone's own services, using Robolectric: the native call
 * log, outgoing calls caught from the native dialer, the self-managed Telecom phone account, and
 * the web callback. Each test provisions the app through AppHost, follows the launcher, changes
 * one SoftphoneGuiContext setting and then drives the far end with RemoteParty or with calls into
 * the platform. AppHost.idle() after each step runs queued main-thread work before anything is
 * checked. The call log test reads rows straight from the in-memory database of CallLogStore,
 * which is registered under the system call log authority.
 */
package cz.dorvezo.softphone.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.telecom.CallRedirectionService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.internal.telecom.ICallRedirectionAdapter;
import com.android.internal.telecom.ICallRedirectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.AppHost;
import cz.dorvezo.content.CallHandlerAppInterface;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.RemoteParty;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.dialog.CallRedirectionDialog;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

/** The app's calls in the phone's own places: the native call log, calls of the native dialer,
 * the Telecom phone account, the web callback. */
@RunWith(cz.dorvezo.AppHostRunner.class)
public class CallIntegrationTest {

    @Test
    public void callsAreWrittenToTheNativeCallLog() throws Exception {
        // Registering CallLogStore under CallLog.AUTHORITY sends every resolver call for the call
        // log to this provider, so the test can query its database through store.db.
        CallLogStore store = Robolectric.setupContentProvider(CallLogStore.class, CallLog.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
        AppHost.provision();
        AppHost.follow(AppHost.launcher());
        // The setting is changed only after the launcher has been followed; the idle that follows
        // lets it take effect before the call arrives.
        SoftphoneGuiContext.instance().writeToNativeHistory.set(true);
        AppHost.idle();

        // The call is hung up from the far side without being answered, so the entry expected in
        // the log is a missed call.
        CallEvent call = RemoteParty.ring("sip:200@sip.test", false);
        AppHost.idle();
        RemoteParty.hangup(call);
        // The log entry may be written off the main thread, so this polls: at most 50 rounds of 50
        // ms, about 2.5 s, and it stops as soon as one missed row exists.
        for (int i = 0; i < 50 && rows(store, CallLog.Calls.MISSED_TYPE) == 0; i++) {
            Thread.sleep(50);
            AppHost.idle();
        }
        // The extra 200 ms and idle give a second write time to appear, so the count of exactly
        // one row below also rules out a duplicate entry.
        Thread.sleep(200);
        AppHost.idle();
        try (Cursor cursor = store.db.rawQuery("SELECT number, type FROM calls", null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("200", cursor.getString(0));
            assertEquals(CallLog.Calls.MISSED_TYPE, cursor.getInt(1));
        }
    }

    @Test
    public void nativeDialerCallIsRedirectedIntoTheApp() throws Exception {
        AppHost.provision();
        AppHost.follow(AppHost.launcher());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SoftphoneGuiContext.instance().catchNewNativeOutgoingCall.set("enabled"); // and ask which dialer
        AppHost.idle();

        // Finds the service in the app's own package that answers the CallRedirectionService
        // interface and builds it by the class name found, so no class name is written here.
        Intent bind = new Intent(CallRedirectionService.SERVICE_INTERFACE).setPackage(AppHost.context().getPackageName());
        String name = AppHost.context().getPackageManager().resolveService(bind, 0).serviceInfo.name;
        CallRedirectionService service = Robolectric.buildService(Class.forName(name).asSubclass(CallRedirectionService.class), bind).create().get();
        List<String> telecom = new ArrayList<>();
        // Binds as Telecom does and places a call to tel:300 on a SIM account; the adapter only
        // records which of its three callbacks the app uses, in the list checked after the dialog.
        ICallRedirectionService.Stub.asInterface(service.onBind(bind)).placeCall(new ICallRedirectionAdapter.Stub() {
            @Override public void cancelCall() { telecom.add("cancel"); }
            @Override public void placeCallUnmodified() { telecom.add("unmodified"); }
            @Override public void redirectCall(Uri uri, PhoneAccountHandle account, boolean confirm) { telecom.add("redirect"); }
        }, Uri.parse("tel:300"), new PhoneAccountHandle(new ComponentName("com.android.phone", "Sim"), "1"), true);
        AppHost.idle();

        // The app answers placeCall by starting CallRedirectionDialog; the test builds that
        // activity from the started intent.
        Activity dialog = Robolectric.buildActivity(CallRedirectionDialog.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        dialog.findViewById(R.id.vg_redirect_dialer_option).performClick();
        AppHost.idle();
        // Picking the app's own option cancels the native call once, with no redirect or
        // unmodified call, and the app places the call to 300 itself as the active conference's
        // first call.
        assertEquals(List.of("cancel"), telecom);
        assertTrue(dialog.isFinishing());
        CallEvent call = Instance.Calls.Conferences.getCalls(Instance.Calls.Conferences.getActive())[0];
        assertEquals("300", call.getRemoteUser().getTransportUri());
    }

    @Test
    public void callIntegrationModeSetsThePhoneAccount() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AppHost.provision();
        AppHost.follow(AppHost.launcher());
        TelecomManager telecom = AppHost.context().getSystemService(TelecomManager.class);

        // "bestEffort" must register exactly one self-managed account whose component is the app's
        // ConnectionService; "off" must remove it again.
        SoftphoneGuiContext.instance().callIntegrationMode.set("bestEffort");
        AppHost.idle();
        List<PhoneAccountHandle> accounts = telecom.getSelfManagedPhoneAccounts();
        assertEquals(1, accounts.size());
        assertEquals(cz.dorvezo.softphone.telecom.ConnectionService.class.getName(), accounts.get(0).getComponentName().getClassName());

        SoftphoneGuiContext.instance().callIntegrationMode.set("off");
        AppHost.idle();
        assertTrue(telecom.getSelfManagedPhoneAccounts().isEmpty());
        // The self-managed list alone would miss an account left registered in another way, hence
        // the count over all accounts.
        assertEquals(0, shadowOf(telecom).getAllPhoneAccountsCount()); // none left, of either kind
    }

    @Test
    public void webCallbackIsAnsweredAutomatically() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        AppHost.provision();
        AppHost.follow(AppHost.launcher());
        SoftphoneGuiContext.instance().webCallbackAutoAnswer.set(true);

        // the engine reports the callback request done to the call handling the app handed it
        ReflectionHelpers.<CallHandlerAppInterface>getStaticField(Instance.Calls.class, "sAppInterface")
                .alertWebCallbackComplete("5551234", true, null);
        // The completed callback starts an activity; following it gives the waiting screen, whose
        // dialog must show the waiting text.
        Activity waiting = AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Waiting for the callback…"));

        // The phone ringing with the same number, 5551234, is what the waiting screen reacts to:
        // with auto-answer on, it must finish once the callback rings.
        shadowOf(waiting.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        AppHost.idle();
        assertTrue(waiting.isFinishing());
    }

    /**
     * Counts rows of one call type; the int is concatenated into the SQL, and an empty table gives
     * 0.
     */
    private static int rows(CallLogStore store, int type) {
        try (Cursor cursor = store.db.rawQuery("SELECT _id FROM calls WHERE type = " + type, null)) {
            return cursor.getCount();
        }
    }

    /** The phone's call log provider. */
    public static class CallLogStore extends ContentProvider {
        /**
         * Set in onCreate, which Robolectric.setupContentProvider runs, so it is ready before the
         * test reads it.
         */
        SQLiteDatabase db;

        @Override public boolean onCreate() {
            // A null path gives an in-memory database, so each test starts with an empty calls
            // table.
            db = SQLiteDatabase.create(null);
            // Only these columns exist; an insert naming any other column makes db.insert fail and
            // return -1.
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, type INTEGER, duration INTEGER,"
                    + " subscription_id TEXT, subscription_component_name TEXT)");
            return true;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The row limit is read from the URI's LIMIT_PARAM_KEY query parameter; without it the
            // limit is null and all matching rows come back.
            return db.query("calls", projection, selection, args, null, null, order, uri.getQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY));
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the insert URI; a failed insert appends -1.
            return ContentUris.withAppendedId(uri, db.insert("calls", null, values));
        }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("calls", values, selection, args);
        }
        @Override public int delete(Uri uri, String selection, String[] args) {
            return db.delete("calls", selection, args);
        }
        @Override public String getType(Uri uri) {
            return null;
        }
    }
}

/*
 * Tests of the contacts tab, run against a fake contacts provider. The provider answers reads from
 * a static row list: contactsTab fills that list, registers the provider, opens the home screen
 * and selects the second tab. The rows, list and names helpers lay out the RecyclerView and read
 * its visible rows, and invite goes from a contact's detail to the invitation screen. The static
 * rows, the engine's contacts, the provider's service users and the Office 365 test flags are
 * shared between tests, so emptyTheBook resets each of them after every test.
 */
package cz.dorvezo.softphone.contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.AppHost;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.RemoteParty;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.contacts.LoginState;
import cz.dorvezo.libsoftphone.internal.ContactsUtil;
import cz.dorvezo.softphone.app.DetailActivity;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.contact.auth.Office365AuthActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.history.HistoryTest;

/** The contacts tab lists the address book (Android's contacts provider) and shows a contact's detail. */
@RunWith(cz.dorvezo.AppHostRunner.class)
public class ContactsTest {

    /** Android's contacts provider as the engine reads it: rows of contact id, mime type ("contact": the name), value. */
    public static class Book extends ContentProvider {
        /**
         * Each row is {contact id, kind, value}, where the kind is "contact" for a name or a data
         * mime type. The list is static because Robolectric creates the provider instance itself,
         * so the test can only reach it this way.
         */
        static final List<String[]> sRows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            final String path = uri.getPath();
            // Maps the path to the kind of row to return. "/data" takes the kind from the first
            // selection argument, so that path needs a non-empty args array. Any other path gives
            // "", which no row has, so the cursor comes back empty.
            final String type = path.equals("/contacts") ? "contact" : path.equals("/data/phones") ? Phone.CONTENT_ITEM_TYPE
                    : path.equals("/data/emails") ? Email.CONTENT_ITEM_TYPE : path.equals("/data") ? args[0] : "";
            // The cursor's columns follow the caller's projection, so values are filled per column
            // name below rather than in a fixed order.
            final MatrixCursor cursor = new MatrixCursor(projection);
            for (int r = 0; r < sRows.size(); r++) {
                final String[] row = sRows.get(r);
                // Skips every row of a different kind, so a phone query never returns names or
                // emails.
                if (!row[1].equals(type)) continue;
                final Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // For a data row, "_id" is the row's index in sRows, so each data row gets its
                    // own id (the second contact's first data row, at index 3, gets "3"). A
                    // contact row uses its contact id. Both "display_name" and "data1" give the
                    // value, "data2" always reports a mobile phone, and any other column is null.
                    values[i] = projection[i].equals("_id") ? (type.equals("contact") ? row[0] : "" + r) : projection[i].equals("contact_id")
                            ? row[0] : projection[i].equals("display_name") || projection[i].equals("data1") ? row[2]
                            : projection[i].equals("data2") ? Phone.TYPE_MOBILE : null;
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        /**
         * Only query serves data. The write callbacks change nothing: insert returns null, and
         * delete and update report zero rows.
         */
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The home screen on its contacts tab, the address book holding Alice, Bob and Carol. */
    static HomeActivity contactsTab() throws Exception {
        // Clears first, so rows left by an earlier test are not listed twice.
        Book.sRows.clear();
        // Each string is id|kind|value. The pipe is escaped because split takes a regex. The
        // second contact has three data rows: a phone-kind row holding an address, an email and a
        // website. Its detail test expects exactly those three.
        for (String row : new String[]{"1|contact|Alice Archer", "1|" + Phone.CONTENT_ITEM_TYPE + "|+1 555 0101", "2|contact|Bob Baker",
                "2|" + Phone.CONTENT_ITEM_TYPE + "|bob@other.test", "2|" + Email.CONTENT_ITEM_TYPE + "|bob@mail.test",
                "2|" + Website.CONTENT_ITEM_TYPE + "|bob.test", "3|contact|Carol Cole", "3|" + Phone.CONTENT_ITEM_TYPE + "|+1 555 0103"}) {
            Book.sRows.add(row.split("\\|"));
        }
        // Registers Book under the contacts authority before the home screen opens, so the app's
        // first address book load already reads these rows.
        Robolectric.setupContentProvider(Book.class, ContactsContract.AUTHORITY);
        final HomeActivity home = HistoryTest.home();
        // Has the engine bring the address book source to a valid state, so it loads the rows just
        // registered.
        Instance.Contacts.ensureValidState(ContactSource.ADDRESS_BOOK);
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        // Lets the tab switch and the contact loading finish, so callers can read names at once.
        AppHost.idle();
        return home;
    }

    @After
    public void emptyTheBook() {
        Book.sRows.clear();
        // Called here with no numbers, unlike the tests that pass the numbers of service users.
        RemoteParty.serviceUsers();
        Instance.Contacts.ensureValidState(ContactSource.ADDRESS_BOOK); // the engine forgets the contacts for later tests
        // A null code and no subscription put the Office 365 test service back to refusing sign-in
        // and finding no subscription.
        Instance.Contacts.Office365.sAcceptedCode = null;
        Instance.Contacts.Office365.sSubscribed = false;
        // Logs the Office 365 source out, so the next test starts signed out.
        Instance.Contacts.logOut(Instance.Contacts.Office365.SOURCE);
    }

    static List<View> rows(RecyclerView list, int textId) {
        // Robolectric does not lay views out by itself. Without this measure and layout the
        // RecyclerView has no children, so a 1000 by 4000 frame is forced to bind every row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        final List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            final View text = list.getChildAt(i).findViewById(textId);
            // Keeps only the children whose given text view exists and is visible in a visible
            // parent. Rows of other kinds, or with that part hidden, are left out. The whole row
            // view is returned so callers can click its other parts.
            if (text != null && text.getVisibility() == View.VISIBLE && ((View) text.getParent()).getVisibility() == View.VISIBLE) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    static RecyclerView list(HomeActivity home) {
        // The contacts fragment's root view is the RecyclerView itself; the cast fails if the
        // fragment's layout changes.
        return (RecyclerView) home.getSupportFragmentManager().findFragmentByTag("contacts").getView();
    }

    static List<String> names(HomeActivity home) {
        final List<String> names = new ArrayList<>();
        // Names come only from rows that rows() keeps, in adapter order.
        for (View row : rows(list(home), R.id.contact_item_name)) {
            names.add(((TextView) row.findViewById(R.id.contact_item_name)).getText().toString());
        }
        return names;
    }

    static ResolveInfo app(String name) {
        // Builds the smallest ResolveInfo the package manager needs to match an intent. The
        // activity and package names are all the given name.
        final ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.name = info.activityInfo.packageName = name;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = name;
        return info;
    }

    @Test
    public void contactsListSearchAndSourceFilter() throws Exception {
        final HomeActivity home = contactsTab();
        // The list shows all three contacts, in this order.
        assertEquals(List.of("Alice Archer", "Bob Baker", "Carol Cole"), names(home));

        // Searching "bob" keeps only the contact whose name matches.
        HistoryTest.search(home, "bob");
        assertEquals(List.of("Bob Baker"), names(home));
        // Clearing the search brings back the full list before the filter is changed.
        HistoryTest.search(home, "");

        RemoteParty.serviceUsers("+15550103"); // Carol's number is a user of the provider's service
        // Opens the source filter popup and picks its second item.
        home.getHomeActionBarAdapter().getContactFilter().performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(
                ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(1).getItemId(), 0);
        AppHost.idle();
        // The filter's label now reads "Smart".
        assertEquals("Smart", home.getHomeActionBarAdapter().getContactFilter().getText().toString());
        // Only the contact whose number is a service user is left: "+1 555 0103" matches the
        // registered "+15550103" once spaces are dropped.
        assertEquals(List.of("Carol Cole"), names(home));
    }

    @Test
    public void contactDetailCallsMailsAndOpensTheWebAddress() throws Exception {
        final HomeActivity home = contactsTab();
        // The second row is the contact with three data rows, and clicking its avatar starts the
        // detail activity.
        rows(list(home), R.id.contact_item_name).get(1).findViewById(R.id.contact_item_avatar).performClick();
        final ContactDetailActivity detail = (ContactDetailActivity) AppHost.follow(shadowOf(home).getNextStartedActivity());
        // The detail entries are the rows that have a phone text: the phone-kind row, the email
        // and the website.
        final List<View> entries = rows(detail.findViewById(R.id.info_listview), R.id.txt_phone);
        assertEquals(3, entries.size());

        // Clicking the first entry calls the value stored as a phone. The one-second idle lets the
        // call start, and the call goes to that value as written.
        entries.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final String active = Instance.Calls.Conferences.getActive();
        assertEquals("bob@other.test", Instance.Calls.Conferences.getCalls(active)[0].getRemoteUser().getTransportUri());

        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ; // the call screen
        // Registers a mail app and a browser, so the mail and web actions find an app to start.
        shadowOf(AppHost.context().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), app("mail.app"));
        shadowOf(AppHost.context().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://bob.test")), app("browser.app"));
        ((ViewGroup) entries.get(1).findViewById(R.id.contact_actions)).getChildAt(0).performClick();
        // The mail intent carries the contact's email as its first recipient.
        final Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("bob@mail.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ((ViewGroup) entries.get(2).findViewById(R.id.contact_actions)).getChildAt(0).performClick();
        assertEquals("http://bob.test", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    /** Opens the invitation of the first contact from its detail's menu and sends it with the text (null: no text field) to it and the other numbers. */
    static Activity invite(HomeActivity home, String text, String... others) throws Exception {
        // The first row is the first contact, whose detail sends the invitation.
        rows(list(home), R.id.contact_item_name).get(0).findViewById(R.id.contact_item_avatar).performClick();
        final DetailActivity<?> detail = (DetailActivity<?>) AppHost.follow(shadowOf(home).getNextStartedActivity());
        // Runs the invite menu item directly, rather than opening the toolbar's menu.
        detail.getToolbar().getMenu().performIdentifierAction(DetailActivity.MENU_INVITE, 0);
        final Activity invite = AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        final TextView message = invite.findViewById(R.id.invite_message_text);
        // The message field shows only when a text is expected: it is GONE when text is null.
        assertEquals(text == null ? View.GONE : View.VISIBLE, message.getVisibility());
        if (text != null) message.setText(text);
        // Each number replaces the address field's text and ends with ", ". With one number, the
        // field holds "+1 555 0103, ".
        for (String number : others) ((TextView) invite.findViewById(R.id.address_input)).setText(number + ", ");
        invite.findViewById(R.id.invite_button).performClick();
        // Lets the sending finish, so callers can check the toast or the started intent.
        AppHost.idle();
        return invite;
    }

    @Test
    public void contactDetailInvitesTheContactThroughTheServiceOrBySms() throws Exception {
        final HomeActivity home = contactsTab();
        // In the default invitation mode the invitation goes through the service, with no text
        // field, and a toast confirms it.
        invite(home, null);
        assertEquals("Invitation sent", ShadowToast.getTextOfLatestToast());

        SoftphoneGuiContext.instance().invitationMode.set("sms");
        // The device must report SMS messaging, otherwise the SMS mode has nothing to send with.
        shadowOf(AppHost.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        RemoteParty.serviceUsers("+15550103"); // Carol is a user already: only Alice gets the SMS
        // The SMS intent is started from the invitation activity, so it is read from that
        // activity's shadow.
        final Intent sms = shadowOf(invite(home, "Join me", "+1 555 0103")).getNextStartedActivity();
        // The first contact's "+1 555 0101" becomes "+15550101". The third contact, a service
        // user, gets no SMS.
        assertEquals("smsto:+15550101", sms.getDataString());
        assertEquals("Join me", sms.getStringExtra("sms_body"));
    }

    /** Signs in on the Office 365 page that the engine had the app open: the page redirects with the code. */
    static void office365SignIn(String code) throws Exception {
        // Follows the sign-in activity that the engine's validation had the app start.
        final Activity auth = AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // continue
        // The continue button of the notice dialog leads to this web view.
        final WebView page = auth.findViewById(R.id.web_view_auth);
        // Simulates the sign-in page redirecting to the app's scheme with the code. The web view
        // client catches the redirect and hands the code on.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "csc-office365://auth?code=" + code);
        AppHost.idle();
    }

    @Test
    public void office365SignInTellsOfNoSubscriptionLogsInAndAsksAgainWhenTheTokenExpires() throws Exception {
        final HomeActivity home = contactsTab();
        Instance.Contacts.Office365.sAcceptedCode = "c1"; // the sign-in service refuses unless set
        // Validating the Office 365 source makes the engine have the app open the sign-in page.
        Instance.Contacts.ensureValidState(Instance.Contacts.Office365.SOURCE);
        // The code "c1" is accepted, but with no subscription the sign-in fails: a toast tells of
        // it and the source stays logged out.
        office365SignIn("c1");
        assertEquals("No Office 365 subscription was found", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginState.LoggedOut, ContactsUtil.getLoginState(Instance.Contacts.Office365.SOURCE));

        Instance.Contacts.Office365.sSubscribed = true;
        // With a subscription, the same code now logs the source in.
        Instance.Contacts.ensureValidState(Instance.Contacts.Office365.SOURCE);
        office365SignIn("c1");
        assertEquals(LoginState.LoggedIn, ContactsUtil.getLoginState(Instance.Contacts.Office365.SOURCE));

        // Expiring the token makes the app ask, in a dialog, whether to sign in again.
        Instance.Contacts.Office365.expireToken();
        AppHost.idle();
        final AlertDialog expired = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your Office 365 sign-in has expired. Sign in again?", ((TextView) expired.findViewById(android.R.id.message)).getText().toString());
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // re-authorize
        AppHost.idle();
        // Agreeing starts the Office 365 sign-in activity again.
        assertEquals(Office365AuthActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void authenticatorServiceAddsTheContactsAccount() throws Exception {
        // Provisions the app, so the service can name its account.
        AppHost.provision();
        final Context context = AppHost.context();
        // Grants the ACCOUNT_MANAGER permission the system holds, which AccountManager needs in
        // order to add the account.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER"); // the system's
        // as Android does: the service answering the authenticator intent, its account type from the meta-data
        final ServiceInfo info = context.getPackageManager().queryIntentServices(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)
                .setPackage(context.getPackageName()), PackageManager.GET_META_DATA).get(0).serviceInfo;
        // Reads the authenticator XML named by the service's meta-data. The loop below skips to
        // its first start tag, where the attributes are.
        final XmlResourceParser xml = info.loadXmlMetaData(context.getPackageManager(), AccountManager.AUTHENTICATOR_META_DATA_NAME);
        while (xml.next() != XmlResourceParser.START_TAG) ;
        // The accountType attribute is a string resource reference, so its id is read and
        // resolved. 0 is returned if the attribute is absent.
        final String type = context.getString(xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "accountType", 0));
        // binds it and asks its authenticator to add the account
        final IBinder binder = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class)).create().get()
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        // The response and authenticator interfaces are hidden platform classes, so they are
        // reached by reflection.
        final Class<?> response = Class.forName("android.accounts.IAccountAuthenticatorResponse");
        // A one-element array, so the proxy's lambda can store the bundle it receives.
        final Bundle[] result = new Bundle[1];
        // Wraps the service's binder as the authenticator interface, as AccountManager does for a
        // bound authenticator.
        final Object authenticator = Class.forName("android.accounts.IAccountAuthenticator$Stub").getMethod("asInterface", IBinder.class).invoke(null, binder);
        // Calls addAccount with a response proxy that keeps the bundle passed to onResult and
        // returns null for every other call.
        authenticator.getClass().getMethod("addAccount", response, String.class, String.class, String[].class, Bundle.class).invoke(authenticator,
                Proxy.newProxyInstance(response.getClassLoader(), new Class<?>[]{response}, (proxy, method, args) ->
                        method.getName().equals("onResult") ? result[0] = (Bundle) args[0] : null), type, null, null, new Bundle());
        // The account is named "Cloud Softphone", and AccountManager then holds exactly that one
        // account of the type.
        assertEquals("Cloud Softphone", result[0].getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(List.of(new Account("Cloud Softphone", type)), List.of(AccountManager.get(context).getAccountsByType(type)));
    }
}

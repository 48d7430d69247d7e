/*
 * Collects invite recipients and an optional message, then sends a contact invitation and, in SMS
 * mode, opens the device SMS app for the numbers the server accepted. onCreate builds the
 * recipient view (pre-filled from the intent extra) and the bottom message view, and shapes both
 * by the configured invitation mode. onInviteButtonClicked checks the input, shows a blocking
 * progress dialog and starts the invite request. The result comes back through onInviteResponse,
 * which hides the dialog, optionally hands numbers to the SMS app, and always closes the screen.
 */
package cz.dorvezo.softphone.invite;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.callback.InviteCallback;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.contact.ContactLoader;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.invite.mvxview.InviteFriendsBottomViewMvx;
import cz.dorvezo.softphone.invite.mvxview.InviteFriendsBottomViewMvxImpl;
import cz.dorvezo.softphone.message.mvxview.AddressViewMvx;
import cz.dorvezo.softphone.message.mvxview.AddressViewMvxImpl;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.Util;

public class InviteFriendsActivity extends SoftphoneActivity implements AddressViewMvx.Listener, InviteFriendsBottomViewMvx.Listener, InviteCallback {
    /**
     * Intent extra key written by startInviteActivity and read in onCreate to pre-fill one
     * recipient.
     */
    public static final String PHONE_NUMBER = "phone_number";

    private AddressViewMvxImpl mAddressView;
    private InviteFriendsBottomViewMvx mMessageTextView;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_friends);

        ContactLoader contactLoader = new ContactLoader(false, ContactFilterHelper.getCurrentContactFilter());
        mAddressView = new AddressViewMvxImpl(this, getLifecycle(), (ViewGroup) findViewById(R.id.addressView), contactLoader, new ImageLoader(Glide.with(this)));
        mAddressView.registerListener(this);
        // The extra may be absent; whatever getStringExtra returns is passed straight to the
        // recipient view.
        mAddressView.addNumberToRecipientsList(getIntent().getStringExtra(PHONE_NUMBER));

        mMessageTextView = new InviteFriendsBottomViewMvxImpl(this, (ViewGroup) findViewById(R.id.bottom_container));
        mMessageTextView.registerListener(this);

        // In "none" mode the message box is hidden, so focus moves from the address field back to
        // itself; onInviteButtonClicked also skips the empty-message check in this mode.
        if (SoftphoneGuiContext.instance().invitationMode.get().equals("none")) {
            mMessageTextView.setTextInputVisibility(View.GONE);
            mAddressView.setNextFocusDown(R.id.address_input);
        } else {
            mAddressView.setNextFocusDown(R.id.invite_message_text);
        }

        // Non-cancelable so the user cannot leave the screen while the invite is in flight; it is
        // hidden either in onInviteResponse or when the invite call returns null.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(Util.getFontSpannableString(getString(R.string.sending_invite)));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
    }

    @Override
    public void onRecipientViewsChanged() {

    }

    @Override
    public void onInviteButtonClicked() {
        // Checks run in a fixed order (recipients, then message, then connectivity), and only the
        // first failing one shows a toast.
        if (mAddressView.getRecipientsList().getValue().isEmpty()) {
            Toast.makeText(this, getString(R.string.add_invite_contacts), Toast.LENGTH_LONG).show();
        } else if (!SoftphoneGuiContext.instance().invitationMode.get().equals("none") && TextUtils.isEmpty(mMessageTextView.getTextInputText())){
            Toast.makeText(this, getString(R.string.enter_invite_message), Toast.LENGTH_LONG).show();
        } else if (Instance.Network.get() == Network.None) {
            Toast.makeText(this, getString(R.string.no_connectivity_message), Toast.LENGTH_LONG).show();
        } else {
            mProgressDialog.show();
            // A null return means no request was started and no response will come, so the dialog
            // is hidden at once; otherwise this activity gets the result through onInviteResponse.
            if (Instance.Contacts.Smart.invite(mAddressView.getRecipientsList().getValue().toArray(new String[0]), mMessageTextView.getTextInputText(), this) == null) {
                mProgressDialog.hide();
            }
        }
    }

    @Override
    public void onInviteResponse(String requestId, Json.Array inviteResults) {
        mProgressDialog.hide();
        // Only SMS mode hands numbers on: an invitee counts when its status is one of the three
        // listed values (any letter case), and its invitee value is appended followed by a comma.
        if (SoftphoneGuiContext.instance().invitationMode.get().equals("sms")) {
            StringBuilder validatedPhoneNumbers = new StringBuilder();
            for (Json j : inviteResults) {
                Json.Dict inviteResult = j.asDict();
                String status = inviteResult.get("status").asString();
                if (status.equalsIgnoreCase("WAITING_FOR_SENDING") ||
                        status.equalsIgnoreCase("SENT") ||
                        status.equalsIgnoreCase("SENT_JUST_VIA_MOBILE")) {
                    validatedPhoneNumbers.append(inviteResult.get("invitee")).append(",");
                }
            }
            // Removes the trailing comma, so "a,b," becomes "a,b"; when no result qualifies the
            // builder stays empty and no SMS window opens.
            if (validatedPhoneNumbers.length() > 1) {
                validatedPhoneNumbers.delete(validatedPhoneNumbers.length() - 1, validatedPhoneNumbers.length());
                openSmsWindow(validatedPhoneNumbers.toString());
            }
        } else {
            Toast.makeText(this, getString(R.string.invitation_sent), Toast.LENGTH_LONG).show();
        }

        // Runs in every branch, so the screen closes even when no number qualified or the SMS app
        // could not be opened.
        finish();
    }

    private void openSmsWindow(String validatedRecipients){
        if (Utils.canSendSms()) {
            // The smsto URI carries the comma-joined numbers, and the typed message goes in as the
            // SMS body.
            Uri uri = Uri.parse("smsto:" + validatedRecipients);
            Intent i = new Intent(Intent.ACTION_SENDTO, uri);
            i.putExtra("sms_body", mMessageTextView.getTextInputText());
            startActivity(i);
        } else {
            Toast.makeText(this, getString(R.string.device_donot_support_sms), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the screen from the application context with the given number as the pre-filled
     * recipient.
     */
    public static void startInviteActivity(String phoneNumber) {
        Context appContext = AndroidUtil.getContext();
        Intent intent = new Intent(appContext, InviteFriendsActivity.class);
        intent.putExtra(PHONE_NUMBER, phoneNumber);
        appContext.startActivity(intent);
    }

    @Override
    public void onBackClick() {
        finish();
    }
}

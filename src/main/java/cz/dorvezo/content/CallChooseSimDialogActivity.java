/*
 * Shows a dialog listing the device's phone accounts and calls the number from the "URI" extra
 * through the one the user picks. onCreate reads the extra, gets account handles from TelecomUtil,
 * labels each one with its name and finishes the activity after a pick or a cancel. If the extra
 * is missing or no handles come back, it logs an error and finishes without showing a dialog.
 */
package cz.dorvezo.content;

import android.net.Uri;
import android.os.Bundle;
import android.telecom.PhoneAccountHandle;
import android.text.SpannableString;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class CallChooseSimDialogActivity extends Activity
{
    private static final Log LOG = new Log(CallChooseSimDialogActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String phoneNumber = getIntent().getStringExtra("URI");

        if (phoneNumber == null) {
            reportErrorAndFinish("Key in extras is missing!");
            return;
        }

        // An absent result becomes an empty list, so it takes the same error exit as no accounts.
        List<PhoneAccountHandle> simsHandles = TelecomUtil.getAndroidPhoneAccountHandles()
                                                          .orElse(new ArrayList<>());

        if (simsHandles.isEmpty()) {
            reportErrorAndFinish("Failed to obtain sim account handles!");
            return;
        }

        Uri displayableAddress = Uri.parse(phoneNumber);

        // The array keeps the list order, so the clicked index maps straight back to its handle;
        // for example, picking the second label calls with phoneAccountHandlesArr[1].
        PhoneAccountHandle[] phoneAccountHandlesArr =
                simsHandles.toArray(new PhoneAccountHandle[0]);
        CharSequence[] simNames = TelecomUtil.getAccountNamesForHandles(this, phoneAccountHandlesArr);
        SpannableString[] items = new SpannableString[simsHandles.size()];
        for (int i = 0, j = 0; i < phoneAccountHandlesArr.length; ++i, ++j) {
            items[j] = new SpannableString(simNames[i]);
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setItems(items,
                        (dialogInterface, i) -> {
                            TelecomUtil.callWithAccount(displayableAddress,
                                                        phoneAccountHandlesArr[i]);
                            finish();
                        })
                .setOnCancelListener(dialogInterface -> finish())
                .create();

        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
    }

    /**
     * Callers must return right after this call, because finish() does not stop the rest of
     * onCreate.
     */
    private void reportErrorAndFinish(String error) {
        LOG.error(error);
        finish();
    }
}

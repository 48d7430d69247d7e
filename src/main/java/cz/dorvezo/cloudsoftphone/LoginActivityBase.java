/*
 * Runs the login screen of an application that is not provisioned yet. On create, a provisioned
 * application is sent on its way and the activity finishes; otherwise the form is built in code
 * and filled from the intent's cloud account link. A new intent or a scanned QR code fills the
 * form the same way. Login passes the fields to the InitialDownloader. Its callback either saves
 * and applies the provisioning and restarts the launcher task, or shows the failure and enables
 * the button again. The downloader and the field references are set only on the unprovisioned
 * path.
 */
package cz.dorvezo.cloudsoftphone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.cloudsoftphone.content.CloudphoneAndroidUrlCommandProcessor;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.deeplink.Routes;
import cz.dorvezo.deeplink.entity.CloudAccount;
import cz.dorvezo.qrcode.QRCodeActivity;
import cz.dorvezo.qrcode.QRCodeUtils;
import cz.dorvezo.softphone.widget.ImageButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The login screen of an application that is not provisioned yet, laid out by the {@link InitialScreen}: the user
 * enters the Cloud ID, username and password (or opens or scans a cloud account link), the provisioning is downloaded and the
 * application starts with it. Once provisioned, it opens the application's start screen instead.
 */
public class LoginActivityBase extends Activity {
    private static final Log LOG = new Log(LoginActivityBase.class);

    private InitialDownloader mDownloader;
    private EditText mCloudId;
    private EditText mUsername;
    private EditText mPassword;
    private Button mLogin;
    private ProgressBar mProgress;
    private TextView mError;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A provisioned application never shows the form. It processes a command link or starts
        // the base UI, and finishes either way; the return keeps the rest of onCreate from
        // running.
        if (CloudphoneApplication.instance().isProvisioned()) {
            if (Routes.ROUTER_ACTION_COMMAND.equals(getIntent().getAction())) {
                // a cscommand: link (UrlCommandAlias)
                new CloudphoneAndroidUrlCommandProcessor().processCommandUrl(getIntent().getDataString());
            } else {
                // the launcher's way in once provisioned: the wizard or the home screen
                Application.startBaseUI(this);
            }
            finish();
            return;
        }
        final InitialScreen screen = CloudphoneApplication.instance().getInitialScreen();
        mDownloader = new InitialDownloader(screen);
        setContentView(createView(screen));
        // Fill runs last because it writes into the fields that createView assigns.
        fill(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        fill(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final ArrayList<String> codes = data == null ? null : data.getStringArrayListExtra(QRCodeUtils.QRCODE_RESULT);
        // The codes are read before the checks, so a missing intent or extra ends the method just
        // as a wrong request code or a cancelled scan does.
        if (requestCode != QRCodeUtils.REQUEST_SCAN || resultCode != RESULT_OK || codes == null) {
            return;
        }
        // Codes that are not csc: links are skipped. When several match, each fill overwrites what
        // the one before wrote.
        for (String code : codes) {
            // a scanned csc: link fills in the login as the csc: link does
            final Uri uri = Uri.parse(code.trim());
            if ("csc".equalsIgnoreCase(uri.getScheme())) {
                fill(new Intent(Intent.ACTION_VIEW, uri));
            }
        }
    }

    /**
     * False before a downloader exists, which is also the case on the provisioned path.
     */
    public boolean isDownloadingProvisioning() {
        return mDownloader != null && mDownloader.isDownloading();
    }

    private View createView(InitialScreen screen) {
        // Spacing is given in dp and converted by dp(); for example, 24 dp at density 2.0 is 48
        // px.
        final int padding = dp(24);
        final LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);

        final TextView title = new TextView(this);
        title.setText(screen.title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        content.addView(title);

        final TextView text = new TextView(this);
        text.setText(screen.text);
        text.setPadding(0, dp(8), 0, dp(16));
        content.addView(text);

        final ImageButton scan = new ImageButton(this); // scans the QR code of a cloud account link
        scan.setImageResource(R.drawable.login_scan);
        scan.setContentDescription(getString(R.string.cd_scan));
        scan.setPadding(0, dp(8), 0, dp(24));
        // The scan result comes back to onActivityResult under REQUEST_SCAN.
        scan.setOnClickListener(v -> startActivityForResult(new Intent(this, QRCodeActivity.class), QRCodeUtils.REQUEST_SCAN));
        content.addView(scan);

        mCloudId = addField(content, screen.cloudIdHint, InputType.TYPE_CLASS_TEXT);
        mUsername = addField(content, screen.usernameHint, InputType.TYPE_CLASS_TEXT);
        // The password variation masks the text; it is combined with the text class because a
        // variation needs one.
        mPassword = addField(content, screen.passwordHint, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        mLogin = new Button(this);
        mLogin.setText(screen.loginButton);
        mLogin.setOnClickListener(v -> login());
        content.addView(mLogin);

        mProgress = new ProgressBar(this);
        mProgress.setVisibility(View.GONE);
        content.addView(mProgress);

        mError = new TextView(this);
        mError.setVisibility(View.GONE);
        content.addView(mError);

        // The scroll view keeps the whole form reachable when it is taller than the screen.
        final ScrollView scroll = new ScrollView(this);
        scroll.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return scroll;
    }

    private EditText addField(LinearLayout content, String hint, int inputType) {
        final EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        content.addView(field, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return field;
    }

    /**
     * Rounds to the nearest pixel; for example, 3 dp at density 1.5 is 4.5, rounded to 5.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Fills in the cloud account of a link the activity was opened with. */
    private void fill(@Nullable Intent intent) {
        // When there is no data, or CloudAccount.parse gives null, the fields stay as they are.
        final CloudAccount account = intent == null || intent.getData() == null ? null : CloudAccount.parse(intent.getData());
        if (account == null) {
            return;
        }
        // The Cloud ID is always replaced. Username and password are replaced only when the link
        // carries them, so otherwise what the user typed is kept.
        mCloudId.setText(account.getFullCloudId());
        if (account.getUsername() != null) {
            mUsername.setText(account.getUsername());
        }
        if (account.getPassword() != null) {
            mPassword.setText(account.getPassword());
        }
    }

    private void login() {
        // Cloud ID and username are trimmed, but the password is passed as typed so its spaces are
        // kept. An empty Cloud ID or a download already running makes the click do nothing.
        final String cloudId = mCloudId.getText().toString().trim();
        if (TextUtils.isEmpty(cloudId) || isDownloadingProvisioning()) {
            return;
        }
        // The old error is hidden and the button disabled until the callback reports;
        // onLoginFailed reverses both.
        mError.setVisibility(View.GONE);
        mLogin.setEnabled(false);
        mProgress.setVisibility(View.VISIBLE);
        mDownloader.download(cloudId, mUsername.getText().toString().trim(), mPassword.getText().toString(),
                new InitialDownloader.Callback() {
                    @Override
                    public void onDownloaded(@NonNull Xml provisioning, @NonNull String text) {
                        onProvisioningDownloaded(provisioning, text);
                    }

                    @Override
                    public void onFailed(@NonNull String reason) {
                        onLoginFailed(reason);
                    }
                });
    }

    private void onProvisioningDownloaded(Xml provisioning, String text) {
        final CloudphoneApplication app = CloudphoneApplication.instance();
        final File file = app.getProvisioningFile();
        // The text is written as UTF-8 before the application applies it. If writing fails, the
        // partly written file is deleted and the error is shown the way a download failure is.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LOG.error("Failed to save the provisioning: %s", e);
            file.delete();
            onLoginFailed(e.toString());
            return;
        }
        app.onProvisioned(provisioning, null);
        final CloudphoneContext settings = CloudphoneContext.instance(); // the engine keeps the login for reprovisioning
        // The values are read from the fields again, trimmed as in login.
        settings.provCode.set(mCloudId.getText().toString().trim());
        settings.provUsername.set(mUsername.getText().toString().trim());
        settings.provPassword.set(mPassword.getText().toString());

        // NEW_TASK with CLEAR_TASK starts the application in a fresh task in place of this one.
        // Without a launch intent, only finish runs.
        final Intent main = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (main != null) {
            startActivity(main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
        finish();
    }

    private void onLoginFailed(String reason) {
        mProgress.setVisibility(View.GONE);
        mLogin.setEnabled(true);
        // The reason goes into the login_failed text; for example, the IOException's text when
        // saving fails.
        mError.setText(getString(R.string.login_failed, reason));
        mError.setVisibility(View.VISIBLE);
    }
}

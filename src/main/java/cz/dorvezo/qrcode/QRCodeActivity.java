/*
 * Camera screen that scans a QR code and returns its raw values as the activity result. onCreate
 * hosts a CameraFragment, and once the camera reports it has started, frames go to a
 * QRScanningProcessor whose listener drops repeats and finishes with the values under the extra
 * "qrcode". The gallery button opens a picker for images or PDFs; onActivityResult turns the pick
 * into a bitmap through QRBitmapExtractor and feeds it to the same processor, so both sources end
 * in the same listener. mIsInGallery stops onStop from finishing while the picker is in front, and
 * a fade transition toggles the scan indicator.
 */
package cz.dorvezo.qrcode;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.view.WindowInsetsCompat;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.camera.CameraFragment;
import cz.dorvezo.camera.CameraXController;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.util.systemUIcontroller.SystemUIControlDelegate;
import cz.dorvezo.util.systemUIcontroller.SystemUIController;

import java.util.ArrayList;
import java.util.List;

public class QRCodeActivity extends Activity implements CameraFragment.CameraFragmentInterface, SystemUIControlDelegate {

    private static final Log LOG = new Log(QRCodeActivity.class);
    /**
     * Request code passed with the document picker intent.
     */
    private static final int GALLERY_REQUEST_CODE = 1001;
    private CameraFragment mCameraFragment;
    private QRScanningProcessor mQRScanningProcessor;

    private ImageView mBackButton;
    private ImageView mGalleryButton;
    private SystemUIController mSystemUIController;
    /**
     * True from launching the picker until its result arrives, so onStop does not finish the
     * activity meanwhile.
     */
    private boolean mIsInGallery;

    // content holding the applied animation
    private FrameLayout mRootLayout;

    // scanning indicator
    private ViewGroup mScanIndicator;

    // transition animation
    private Fade mFadeAnimation;

    // a flag indicating that an animation is running, during which the indicator is not toggled
    private boolean mIsAnimationRunning;

    /**
     * Last accepted QR string and its time in milliseconds, used by the listener to drop repeated
     * reports.
     */
    private String mLastLoadedQrString = null;
    private long mTimeOfLastReportedCode = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // This activity is volatile, so its metaData object is edited before onCreate.
        getMetaData().putBoolean("cz.dorvezo.app.start", false);
        // The metadata flag is written before super.onCreate so the base activity sees it during
        // creation.
        super.onCreate(savedInstanceState);
        setContentView( R.layout.qrscanner);

        // Set up lifecycle transition
        setUpAnimation();

        //Initialize two view groups to animate the transition
        mRootLayout = findViewById(R.id.qr_scanner_root);
        mScanIndicator = findViewById(R.id.qr_scanner_indicator);


        mGalleryButton=findViewById(R.id.btn_gallery);
        mGalleryButton.setOnClickListener(this::onGalleryButtonClicked);


        mCameraFragment = new CameraFragment();
        mQRScanningProcessor = new QRScanningProcessor(new QRScanningProcessor.OnQrCodeResultListener() {
            @Override
            public void onQrCodeSuccess(ArrayList<String> rawValues) {
                // Make sure we do not continuously consume the same event
                String qrCodeParsed = null;

                if(rawValues != null) {
                    qrCodeParsed = getQrString(rawValues);
                }

                // A result whose concatenated text equals the last accepted one is ignored; a null
                // rawValues gives a null string, which never matches.
                if((mLastLoadedQrString != null) && (mLastLoadedQrString.equals(qrCodeParsed))) {
                    return;
                }

                final long currentTime = System.currentTimeMillis();
                // Results within 2000 ms of the last accepted one are dropped: last at 10000, new
                // at 11500 gives 1500, ignored; new at 12100 is accepted and becomes the new
                // timestamp. The initial 0 lets the first result through.
                if (currentTime-mTimeOfLastReportedCode <= 2000){
                    return;
                } else {
                    mTimeOfLastReportedCode = currentTime;
                }

                mLastLoadedQrString = qrCodeParsed;
                // The raw list, not the concatenated string, is returned to the caller.
                finishWithResult(rawValues);
            }

            @Override
            public void onQrCodeFailure(ArrayList<String> rawValues) {
            }

            @Override
            public void onDetection(boolean detectionRunning) {
                // While the fade runs, detection changes do not touch the indicator, so a
                // transition in progress is not restarted.
                if (mIsAnimationRunning) {
                    return;
                }
                // The indicator is visible when detection is not running.
                showScanIndicator(!detectionRunning);
            }
        });
        // Hiding draws content under a transparent navigation bar and hides the status bar;
        // restoring shows the status bar and stops the overlay.
        mSystemUIController = new SystemUIController() {

            @Override
            public void hideSystemBars() {
                setSystemBarsOverlay(getWindow(), true);
                setSystemBarsTransparent(getWindow(), WindowInsetsCompat.Type.navigationBars());
                hideSystemBars(getWindow(), WindowInsetsCompat.Type.statusBars());
            }

            @Override
            public void restoreSystemBars() {
                showSystemBars(getWindow(), WindowInsetsCompat.Type.statusBars());
                setSystemBarsOverlay(getWindow(), false);
            }

            @Override
            public View getContentView() {
                return QRCodeActivity.this.getContentView();
            }
        };

        FrameLayout previewContainer = findViewById(R.id.qrcode_preview_container);
        // Camera callbacks reach this activity through the CameraFragmentInterface methods below.
        getSupportFragmentManager().beginTransaction().replace(previewContainer.getId(), mCameraFragment).commit();
    }

    public void setUpAnimation() {
        mFadeAnimation = new Fade();
        mFadeAnimation.setDuration(300);
        mFadeAnimation.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(@NonNull Transition transition) {
                QRCodeActivity.this.mIsAnimationRunning = true;
            }

            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                QRCodeActivity.this.mIsAnimationRunning = false;
            }

            @Override
            public void onTransitionCancel(@NonNull Transition transition) {
                QRCodeActivity.this.mIsAnimationRunning = false;
            }

            @Override
            public void onTransitionPause(@NonNull Transition transition) {

            }

            @Override
            public void onTransitionResume(@NonNull Transition transition) {

            }
        });
    }

    private void showScanIndicator(boolean show) {
        // The visibility change on the next line is animated by the 300 ms fade from
        // setUpAnimation, whose listener drives mIsAnimationRunning.
        TransitionManager.beginDelayedTransition(mRootLayout, mFadeAnimation);
        // INVISIBLE keeps the indicator's layout space, so the preview does not shift.
        mScanIndicator.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onStop() {
        super.onStop();
        //Destroy registered activity if it is not because of pick image from gallery
        if (!mIsInGallery) {
            // Leaving the screen any other way ends it, so scanning does not continue in the
            // background.
            finish();
        }
    }

    /**
     * Joins the non-empty values with no separator, e.g. ["ab", "", null, "c"] gives "abc"; it
     * serves only as the repeat check key.
     */
    private String getQrString(List<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String s : values) {
            if (!TextUtils.isEmpty(s)) {
                sb.append(s);

            }
        }
        return sb.toString();
    }

    public void finishWithResult(ArrayList<String> qrCodeValues) {
        final Intent re = new Intent();
        re.putExtra("qrcode", qrCodeValues);
        setResult(RESULT_OK, re);
        finish();
    }

    @Override
    public SystemUIController getSystemUIController() {
        return mSystemUIController;
    }

    @Override
    public void onCameraStarted() {
        // The processor is attached only after the camera starts, so no frames are analyzed before
        // that.
        mCameraFragment.setOnImageAnalyzeCallback(mQRScanningProcessor);
    }

    @Override
    public int getCameraUseCase() {
        // Preview and image analysis are requested together as combined bit flags.
        return CameraXController.USE_CASE_PREVIEW | CameraXController.USE_CASE_IMAGE_ANALYSIS;
    }

    @Override
    public int getFlashUiModeSetting() {
        return CameraXController.FLASH_UI_TORCH;
    }

    public void onGalleryButtonClicked(View v){

        Permission.fromStrings(Manifest.permission.READ_EXTERNAL_STORAGE).request((permission, status) -> {
                // Set before launching so the onStop caused by the picker does not finish this
                // activity.
                mIsInGallery=true;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*|application/pdf");
                String[] mimeTypes = {"image/*", "application/pdf"};
                // EXTRA_MIME_TYPES narrows the picker to images and PDFs alongside the combined
                // type string.
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                startActivityForResult(intent, GALLERY_REQUEST_CODE);

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared on every result so a later onStop finishes the activity again.
        mIsInGallery=false;

        Uri qrUri=null;
        // Cancellation or an empty result leaves qrUri null and returns, and camera scanning
        // carries on.
        if (resultCode != RESULT_CANCELED && data != null) {
            qrUri = data.getData();
        }
        if (qrUri == null) {
            //Cancelled or nothing picked, just return
            return;
        }
        // The extracted bitmap goes through the same processor as camera frames, so a hit ends in
        // onQrCodeSuccess.
        Bitmap qrBitmap = new QRBitmapExtractor(this,qrUri).getQRBitmap();
        mQRScanningProcessor.detectBarCodeFromBitmap(qrBitmap);

    }

    @Override
    public boolean shouldShowCapturingUi() {
        return false;
    }
}

/*
 * Switches the Android audio mode on request from native code and reports the outcome back through
 * the two native callbacks. The caller must run initialize (or reinitialize) first, because
 * setMode arms the observer created there with a 500 ms wait. The observer then calls
 * onAudioModeSwitchDetected or onAudioModeSwitchTimeout, which decide between success, failure and
 * one forced retry. Every reported result calls deinitialize, which clears the target and
 * enforcement state and tears down the observer.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;
import android.os.Build;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.telecom.ConnectionService;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;

@SuppressWarnings("unused")
public class AudioModeManager extends VoiceUnitManager implements AudioModeObserverApiBase.Listener
{
    private static final Log LOG = new Log(AudioModeManager.class);
    private final AudioManager mAudioManager;
    /**
     * Created by initialize and shared by setMode and deinitialize; it is not set to null again
     * after tearDown.
     */
    private AudioModeObserverApiBase mObserver;

    /**
     * True while the current attempt is a forced retry, so a second timeout reports failure
     * instead of retrying again.
     */
    private boolean mEnforcing = false;
    private int mTargetMode = AudioManager.MODE_NORMAL;

    private static final long MODE_SWITCH_TIMEOUT_MILLIS = 500;

    @JNI
    public AudioModeManager()
    {
        mAudioManager = AndroidUtil.getSystemService(AudioManager.class);
    }

    @JNI
    protected void setMode(int mode)
    {
        setMode(mode, false);
    }

    private void setMode(int mode, boolean enforce)
    {
        // The target and enforcement flag are stored first because the observer callbacks and
        // reportResult read them later, not the arguments.
        mTargetMode = mode;
        mEnforcing = enforce;

        if (getMode() == mode)
        {
            // Posted rather than called directly, so the native caller gets its callback only
            // after setMode has returned.
            AndroidUtil.handler.post(() -> reportResult(true));
            return;
        }

        // In this case nothing is reported and no wait is armed, so the native side gets no
        // callback for this request.
        if (mode == AudioManager.MODE_NORMAL && TelecomUtil.hasExternalCall())
        {
            LOG.info("Not switching audio mode to normal, because external call was detected...");
            return;
        }
        // Armed before the checks below, so even a request that is left to the system or Telecom
        // still ends in a detected switch or a timeout.
        mObserver.waitForModeSwitch(MODE_SWITCH_TIMEOUT_MILLIS);

        if (isModeSwitchForbidden())
        {
            if (enforce)
            {
                LOG.warning("Audio mode switch is forbidden, forcing audio mode switch.");
            }
            else
            {
                LOG.warning("Audio mode switch is forbidden. Will not change mode.");
                return;
            }
        }

        if (ConnectionService.hasInstance())
        {
            if (enforce)
            {
                LOG.warning("Telecom API failed to switch audio mode, forcing audio mode switch.");
            } else {
                LOG.info("Audio mode switch is Telecom API responsibility. Will not change mode.");
                return;
            }
        }

        // This line is reached only when the mode is neither forbidden nor owned by Telecom, or
        // when the switch is enforced.
        mAudioManager.setMode(mTargetMode);
    }

    private void forceSetMode()
    {
        setMode(mTargetMode, true);
    }

    @JNI
    protected int getMode()
    {
        return mAudioManager.getMode();
    }

    /***
     * The mode is not switched while the device is in MODE_IN_CALL, unless the switch is enforced.
     */
    private boolean isModeSwitchForbidden()
    {
        return mAudioManager.getMode() == AudioManager.MODE_IN_CALL;
    }

    /***
     * MODE_IN_COMMUNICATION is forced when the switch to it times out.
     */
    private boolean shouldEnforceTargetMode()
    {
        // Example: a target of MODE_IN_COMMUNICATION that is still unmet at timeout leads to
        // forceSetMode, which calls setMode again with enforce true and bypasses the MODE_IN_CALL
        // and Telecom checks; a second timeout then reports failure.
        return mTargetMode == AudioManager.MODE_IN_COMMUNICATION;
    }

    @Override
    public boolean onAudioModeSwitchDetected()
    {
        // Returns true only after it has reported success; any other mode change is ignored, and
        // the wait keeps running until timeout.
        if (mAudioManager.getMode() == mTargetMode)
        {
            reportResult(true);
            return true;
        }
        return false;
    }

    @Override
    public void onAudioModeSwitchTimeout()
    {
        if (mAudioManager.getMode() == mTargetMode)
        {
            reportResult(true);
            return;
        }

        // The mEnforcing check limits forcing to one retry per request, so the timeouts cannot
        // loop.
        if (!mEnforcing && shouldEnforceTargetMode())
        {
            forceSetMode();
            return;
        }

        reportResult(false);
    }

    @JNI
    @Override
    protected void reinitialize(boolean isEmbedded)
    {
        if (mObserver != null)
            return;

        initialize(isEmbedded);
    }

    @JNI
    @Override
    protected boolean needsInitialization()
    {
        return false;
    }

    @JNI
    @Override
    protected void initialize(boolean isEmbedded)
    {
        mObserver = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new AudioModeObserverApi31Impl(this, mAudioManager) : new AudioModeObserverApi21Impl(this, mAudioManager);
    }

    @JNI
    @Override
    protected void deinitialize()
    {
        mTargetMode = AudioManager.MODE_INVALID;
        mEnforcing = false;
        mObserver.tearDown();
    }

    private void reportResult(boolean success)
    {
        if (success)
        {
            // The target is logged and passed on before deinitialize resets it to MODE_INVALID, so
            // this order must stay.
            LOG.info("Mode switch successful, new mode: %s", AudioUtil.formatMode(mTargetMode));
            onModeSwitchSuccess(mTargetMode);
        } else
        {
            LOG.warning("Mode switch failed, current mode: %s, desired mode: %s", AudioUtil.formatMode(getMode()), AudioUtil.formatMode(mTargetMode));
            onModeSwitchFailed(mTargetMode);
        }
        deinitialize();
    }

    @JNI
    private native void onModeSwitchSuccess(int mode);

    @JNI
    private native void onModeSwitchFailed(int mode);
}

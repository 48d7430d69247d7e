/*
 * Routes call audio to a Bluetooth headset over SCO on the default adapter. The constructor asks
 * for the HEADSET profile proxy through BluetoothReceiver. Once that proxy connects, the receiver
 * registers for headset-connection and SCO-audio broadcasts, which keep the device set and the
 * route flags current and notify every registered BluetoothEventReceiver. Starting or stopping the
 * route goes through ScoStateChanger, which repeats startBluetoothSco or stopBluetoothSco until
 * the SCO broadcast confirms the wanted state or its attempts run out. Interrupting drops the
 * receiver, and startBluetoothRoute refuses to act until restoreBluetoothRoute creates it again.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class is responsible for Bluetooth SCO profile
 */
class BluetoothSCO implements BluetoothAPI {

    public static final Log LOG = new Log(BluetoothSCO.class);

    /**
     * Never null once construction succeeds, because the constructor throws when there is no
     * default adapter.
     */
    private final BluetoothAdapter mBTAdapter;

    private final AudioManager mAudioManager = AndroidUtil.getSystemService(AudioManager.class);

    /**
     * True only after an SCO broadcast reports the connected state; cleared by SCO disconnect or
     * error broadcasts, by interruptBluetoothRoute and by loss of the HEADSET proxy.
     */
    private boolean mIsAudioRouteActive;

    /**
     * Set at once by setBTHeadsetConnection, even though the matching audio switch and callbacks
     * run later on the handler.
     */
    private boolean mIsAudioRouteConnected;

    /**
     * Null until the profile proxy connects; enableReceiver(false) closes the proxy and
     * unregisters the broadcast receiver only while this is set.
     */
    private BluetoothHeadset mBTHeadset;

    /**
     * Milliseconds between a headset connection change and applying setBluetoothScoOn plus the
     * receiver callbacks.
     */
    private int mAudioRouteConnectionDelay = 700;

    /**
     * Callbacks go out in registration order, and a receiver registered twice is called twice.
     */
    private ArrayList<BluetoothEventReceiver> mReceivers;

    /**
     * A null value is what isBluetoothRouteInterrupted reports as an interrupted route.
     */
    private BluetoothReceiver mBTReceiver;

    /**
     * Seeded from a one-time proxy query and then kept current by headset connection broadcasts;
     * read by hasOnlyBluetoothWatch.
     */
    private final Set<BluetoothDevice> mConnectedDevices = new HashSet<>();

    private final ScoStateChanger mStateChanger = new ScoStateChanger();
    /**
     * Called only when ScoStateChanger sees the route reach its target right after issuing a start
     * or stop call.
     */
    private Listener mListener;

    interface Listener {
        public abstract void onBluetoothConnectionChanged();
    }

    /**
     * Bluetooth SCO instance - strictly bound to default device bluetooth adapter
     */
    BluetoothSCO(Listener listener) throws BluetoothUnavailableException {
        mListener = listener;
        mBTAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBTAdapter == null) {
            LOG.warning("Bluetooth - Device does not support bluetooth!");
            // Nothing is registered before this throw, so a failed construction leaves no receiver
            // behind.
            throw new BluetoothUnavailableException();
        }
        // A disabled adapter is only logged; the proxy request below still goes ahead.
        if (!mBTAdapter.isEnabled()) {
            LOG.info("Bluetooth - Bluetooth adapter is not enabled");
        }
        mIsAudioRouteActive = false;
        mIsAudioRouteConnected = false;
        mReceivers = new ArrayList<>();
        // Only requests the proxy here; the broadcast receiver is registered later, from
        // onServiceConnected.
        enableReceiver(true);
        // When the adapter is not on yet, the device set fills only from later connection
        // broadcasts.
        if (mBTAdapter.getState() == BluetoothAdapter.STATE_ON) {
            LOG.info("Bluetooth - adapter was already running when the application was starting.");
            initializeConnectedDevices();
        }
    }

    /**
     * Uses its own proxy listener, separate from mBTReceiver, so this query does not touch
     * mBTHeadset.
     */
    private void initializeConnectedDevices() {
        mBTAdapter.getProfileProxy(AndroidUtil.getContext(), new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // This runs asynchronously, so hasOnlyBluetoothWatch may see an empty set until it
                // arrives.
                List<BluetoothDevice> devices = proxy.getConnectedDevices();
                LOG.info("Bluetooth - initialization found " + devices.size() + " connected devices");
                mConnectedDevices.addAll(devices);
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        }, BluetoothProfile.HEADSET);
    }

    @Override
    public void registerReceiver(BluetoothEventReceiver receiver) {
        mReceivers.add(receiver);
    }

    @Override
    public boolean isBluetoothRouteStarted() {
        return mIsAudioRouteActive;
    }

    /**
     * Does nothing if already in the requested state. When enabling, it only creates the receiver
     * and asks for the proxy; registration follows in initializeReceiver.
     */
    private void enableReceiver(boolean enable) {
        if (mBTAdapter == null) {
            return;
        }
        if (enable) {
            if (mBTReceiver != null) {
                return;
            }
            mBTReceiver = new BluetoothReceiver();
            mBTAdapter.getProfileProxy(AndroidUtil.getContext(), mBTReceiver,
                    BluetoothProfile.HEADSET);
        } else {
            if (mBTReceiver == null) {
                return;
            }
            // If the proxy never connected there is nothing to close or unregister, but the
            // receiver is still dropped so the route counts as interrupted.
            if (mBTHeadset != null) {
                mBTAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBTHeadset);
                try {
                    // This throws IllegalArgumentException if the receiver was never registered,
                    // for example when disabling during the 200 ms wait after onServiceConnected.
                    AndroidUtil.getApplicationContext().unregisterReceiver(mBTReceiver);
                } catch (IllegalArgumentException ex) {
                    LOG.warning("error when unregister BluetoothReceiver, reason : ", ex.getMessage());
                }
                mBTHeadset = null;
            }
            mBTReceiver = null;
        }
    }

    /**
     * Returns true only when the adapter is enabled and all tracked devices are wrist watches,
     * with at least one of them: {watch, watch} gives wc 2, oc 0 and true; {watch, headset} gives
     * false; an empty set gives 0, 0 and false.
     */
    @Override
    public boolean hasOnlyBluetoothWatch() {
        if (!mBTAdapter.isEnabled()) {
            return false;
        }

        int watchCount = 0;
        int otherCount = 0;
        for (BluetoothDevice device : mConnectedDevices) {
            BluetoothClass deviceClass = device.getBluetoothClass();
            if (deviceClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_WRIST_WATCH ) {
                watchCount++;
            } else {
                otherCount++;
            }
        }

        LOG.info("Bluetooth - hasOnlyBluetoothWatch stat: wc: " + watchCount + " oc: " + otherCount);
        return watchCount > 0 && otherCount == 0;
    }

    @Override
    public void interruptBluetoothRoute() {
        // Acts when a start is still pending (wanted but not yet confirmed) or when the route is
        // already active.
        if ((mStateChanger.isDesired() && !mIsAudioRouteActive) || isBluetoothRouteStarted()) {
            mStateChanger.interrupt();

            if (isBluetoothRouteStarted()) {
                setBTHeadsetScoConnection(false);
            }
            // stopBluetoothSco is issued only when the last call from the state changer was a
            // start.
            if(mStateChanger.mStartRequested){
                mAudioManager.stopBluetoothSco();
            }
        }
        // Reports the headset as disconnected with no delay, which still runs later from the
        // handler queue.
        if (mIsAudioRouteConnected) {
            setBTHeadsetConnection(false, 0);
        }

        // Runs last, so the disconnect above is posted before startBluetoothRoute begins refusing
        // through isBluetoothRouteInterrupted.
        enableReceiver(false);
    }

    @Override
    public void restoreBluetoothRoute() {
        // Broadcasts resume only after the proxy connects and 200 ms pass; a headset that is
        // already connected is announced again at that point.
        enableReceiver(true);
    }

    @Override
    public boolean isBluetoothRouteInterrupted() {
        return mBTReceiver == null;
    }

    @Override
    public void tearDown() {
        // Stops the route only if it is active; callbacks already posted by setBTHeadsetConnection
        // find an empty list once it is cleared below.
        stopBluetoothRoute();
        enableReceiver(false);
        mReceivers.clear();
    }

    @Override
    public void startBluetoothRoute() {
        LOG.info("Bluetooth - startBluetoothRoute()");
        if (!BluetoothAPI.isBluetoothHeadsetAvailable() || isBluetoothRouteInterrupted()) {
            LOG.warning("Bluetooth - No headset connected or route interrupted");
            return;
        }

        // The mode is forced before SCO is requested, so the start attempts run in communication
        // mode.
        if (mAudioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
            LOG.warning("Bluetooth - AudioManager not in MODE_IN_COMMUNICATION! Setting now...");
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }

        mStateChanger.change(true);
    }

    @Override
    public void stopBluetoothRoute() {
        LOG.info("Bluetooth - stopBluetoothRoute()");
        // Only a confirmed route is stopped; a start that is still pending is left to its
        // attempts.
        if (!mIsAudioRouteActive) {
            return;
        }
        LOG.info("Bluetooth - stopping bluetooth route");
        mStateChanger.change(false);
    }

    private void setBTHeadsetConnection(final boolean isConnected, int delay) {
        LOG.info("Bluetooth - Headset " + (isConnected ? "CONNECTED" : "DISCONNECTED"));
        mIsAudioRouteConnected = isConnected;

        // Example: a connect broadcast sets the flag now, and 700 ms later turns SCO on and calls
        // onBluetoothHeadsetConnected on each receiver.
        AndroidUtil.handler.postDelayed(() -> {
            mAudioManager.setBluetoothScoOn(isConnected);
            for (BluetoothEventReceiver receiver : mReceivers) {
                if (isConnected) {
                    receiver.onBluetoothHeadsetConnected();
                } else {
                    receiver.onBluetoothHeadsetDisconnected();
                }
            }
        }, delay);
    }

    /**
     * The flag changes before the callbacks, so receivers that query isBluetoothRouteStarted see
     * the new value; repeated broadcasts notify again.
     */
    private void setBTHeadsetScoConnection(boolean active) {
        mIsAudioRouteActive = active;
        for (BluetoothEventReceiver receiver : mReceivers) {
            if(active) {
                receiver.onAudioRouteStarted();
            } else {
                receiver.onAudioRouteStopped();
            }
        }
    }

    /**
     * Runs a retry loop toward mDesired: up to 20 calls, the first made on the caller's thread and
     * the rest 200 ms apart on mHandler, about 3.8 s in all.
     */
    private class ScoStateChanger {

        private static final int ATTEMPT_DELAY = 200;
        private static final int NUMBER_OF_ATTEMPTS = 20;

        private boolean mDesired;
        /**
         * Records whether the last call issued was a start; interruptBluetoothRoute reads it to
         * decide whether to stop SCO.
         */
        private boolean mStartRequested;
        /**
         * A value above zero means a retry loop is running.
         */
        private int mAttemptsLeft = 0;
        /**
         * A Handler built with no arguments uses the Looper of the thread that constructs
         * BluetoothSCO.
         */
        private Handler mHandler = new Handler();

        public boolean isDesired() {
            return mDesired;
        }

        public void interrupt() {
            mDesired = false;
            // mStateChanger is this same instance, so this just ends the loop as a failure.
            mStateChanger.stopConnectAttempts(false);
        }

        /**
         * Success counts attempts as 20 - left + 1; a match found at the start of the second call
         * gives 20 - 19 + 1 = 2. Resetting mDesired to the actual state keeps a failed change from
         * staying pending.
         */
        private void stopConnectAttempts(boolean success) {
            if (success) {
                LOG.info("Bluetooth - SCO update finished successfully in " +
                        (NUMBER_OF_ATTEMPTS - mAttemptsLeft + 1) + " attempts. Current state: " +
                        mIsAudioRouteActive);
            } else {
                LOG.warning("Bluetooth - SCO update failed. Current state is: " + mIsAudioRouteActive);
            }
            mAttemptsLeft = 0;
            mDesired = mIsAudioRouteActive;
            mHandler.removeCallbacks(runnable);
        }

        /**
         * Kept as one instance so that removeCallbacks matches the runnable that was posted.
         */
        private Runnable runnable = () -> runConnectAttempts();

        /**
         * Repeats the start or stop call on every attempt. mIsAudioRouteActive changes only
         * through SCO broadcasts between attempts, so success is usually caught by the first check
         * of a later call, which does not notify mListener.
         */
        private void runConnectAttempts() {
            if (mDesired == mIsAudioRouteActive) {
                stopConnectAttempts(true);
                return;
            }

            if (mDesired) {
                mAudioManager.startBluetoothSco();
                mStartRequested = true;
            } else {
                mAudioManager.stopBluetoothSco();
                mStartRequested = false;
            }

            if (isBluetoothRouteStarted() == mDesired) {
                mListener.onBluetoothConnectionChanged();
                stopConnectAttempts(true);
                return;
            }

            if (--mAttemptsLeft > 0) {
                mHandler.postDelayed(runnable, ATTEMPT_DELAY);
            } else {
                stopConnectAttempts(false);
            }
        }

        /**
         * If a loop is already running, this only changes the target and refills the budget to 20;
         * the posted runnable picks up the new target.
         */
        private void change(final boolean desired) {
            if (mDesired == desired & mIsAudioRouteActive == desired) {
                return;
            }
            mDesired = desired;
            if (mAttemptsLeft > 0) {
                mAttemptsLeft = NUMBER_OF_ATTEMPTS;
                return;
            }
            mAttemptsLeft = NUMBER_OF_ATTEMPTS;
            runConnectAttempts();
        }
    }

    /**
     * Serves both as the HEADSET proxy listener and as the receiver for the broadcasts it
     * registers.
     */
    private class BluetoothReceiver extends BroadcastReceiver implements BluetoothProfile.ServiceListener {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (action == null) {
                return;
            }

            switch (action) {
                case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
                    // A missing extra counts as disconnected.
                    final int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);

                    BluetoothDevice headset = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (state == BluetoothHeadset.STATE_CONNECTED) {
                        mConnectedDevices.add(headset);
                        LOG.info("BluetoothReceiver - device connected");
                        setBTHeadsetConnection(true, mAudioRouteConnectionDelay);
                    } else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                        mConnectedDevices.remove(headset);
                        LOG.info("BluetoothReceiver - device disconnected");
                        setBTHeadsetConnection(false, mAudioRouteConnectionDelay);
                    } else if (state != BluetoothHeadset.STATE_CONNECTING) {
                        LOG.warning("BluetoothReceiver - device unknown state changed: " + state);
                    }
                    break;

                case AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED:
                    final int scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                    // SCO broadcasts are ignored while no route is wanted or active, so the flag
                    // changes only for routes this class asked for.
                    if (!(mStateChanger.isDesired() || mIsAudioRouteActive)) {
                        break;
                    }
                    if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                        LOG.info("BluetoothReceiver - device SCO audio state connected - bluetooth route started");
                        setBTHeadsetScoConnection(true);
                    } else if (scoState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                        LOG.info("BluetoothReceiver - device SCO audio state disconnected - bluetooth route stopped");
                        setBTHeadsetScoConnection(false);
                    } else if (scoState == AudioManager.SCO_AUDIO_STATE_ERROR) {
                        LOG.info("BluetoothReceiver - device SCO audio state error - bluetooth route stopped");
                        setBTHeadsetScoConnection(false);
                    } else {
                        LOG.warning("BluetoothReceiver - device unknown SCO state changed: " + scoState);
                    }
                    break;
            }
        }

        @Override
        public void onServiceDisconnected(final int profile) {
            if (profile != BluetoothProfile.HEADSET) {
                return;
            }
            LOG.info("Bluetooth - HEADSET profile disconnected");
            // The proxy and the active flag are cleared without notifying receivers or touching
            // the state changer.
            mBTHeadset = null;
            mIsAudioRouteActive = false;
        }

        @Override
        public void onServiceConnected(final int profile, final BluetoothProfile headset) {
            if (profile != BluetoothProfile.HEADSET) {
                return;
            }
            LOG.info("Bluetooth - HEADSET profile connected");
            mBTHeadset = (BluetoothHeadset) headset;
            LOG.info("Bluetooth - Registering receiver");
            // Small delay here makes sure that sticky intent state has been registered
            AndroidUtil.handler.postDelayed(this::initializeReceiver, 200);
        }

        private IntentFilter getIntentFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            return filter;
        }

        /**
         * Returns if mBTHeadset was cleared during the delay by enableReceiver(false) or by loss
         * of the proxy.
         */
        private void initializeReceiver() {
            if (mBTHeadset == null) {
                return;
            }

            IntentFilter intentFilter = getIntentFilter();
            // ACTION_SCO_AUDIO_STATE_UPDATED is sticky, so registering may deliver the current SCO
            // state at once, subject to the filter in onReceive.
            AndroidUtil.getApplicationContext().registerReceiver(mBTReceiver, intentFilter);
            // emits initial headset connection state, headset can be already connected
            if (!mBTHeadset.getConnectedDevices().isEmpty()) {
                LOG.info("Bluetooth - From sticky state - bt headset connected");
                setBTHeadsetConnection(true, mAudioRouteConnectionDelay);
            }
        }
    }
}

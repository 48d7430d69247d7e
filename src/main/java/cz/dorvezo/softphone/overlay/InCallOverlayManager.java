/*
 * Decides whether a floating in-call overlay service should run, and which one, by starting and
 * stopping Android services as call, media and activity events arrive. An established call or a
 * paused CallActivity posts a delayed re-evaluation. updateActiveOverlay then picks the video
 * overlay when the controlled call has video and camera permission is granted, or else the button
 * overlay when system-managed call integration is on. It restarts a service only when that choice
 * differs from mServiceRunning. Resuming CallActivity stops the overlay, and once no non-terminal
 * calls remain the overlay stops and the lifecycle listener is removed.
 */
package cz.dorvezo.softphone.overlay;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.StreamAvailability;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker;
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.LifecycleListeners;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.service.CallActivityButtonService;
import cz.dorvezo.softphone.service.InCallOverlayService;
import cz.dorvezo.softphone.service.VideoService;

public class InCallOverlayManager extends ServiceManager.RuntimeService<Application.Service>
        implements Application.Service, LifecycleListeners.OnActivityPaused, LifecycleListeners.OnActivityResumed,
        Listeners.OnCallRepositoryChanged, Listeners.OnCallStateChanged, Listeners.OnMediaStatusChanged {

    private static final Log LOG = new Log(InCallOverlayManager.class);

    /**
     * Class of the overlay service held as running, or null. It is compared by identity in
     * updateActiveOverlay so that an unchanged choice does not restart the service.
     */
    private Class<? extends InCallOverlayService> mServiceRunning;
    /**
     * While true, shouldShowOverlay returns false and postShowOverlayMsg posts nothing;
     * postShowOverlayMessage clears it.
     */
    private boolean mIsDoNotShowOverlay;

    @Override
    public void onServiceCreated() {

    }

    @Override
    public void onServiceStarted() {
        // Just in case we are coming from a state where some service was already running
        stopService();
        // Lifecycle callbacks are not registered here; that happens only once a call reaches
        // Established.
        Application.listeners.register(this);
    }

    @Override
    public void onServiceStopped() {
        stopService();
    }

    @Override
    public void onCallRepositoryChanged() {
        // Zero non-terminal calls means every call has ended, so the overlay and activity tracking
        // are dropped until the next Established state registers them again.
        if (Instance.Calls.getNonTerminalCount() == 0) {
            stopService();
            unregisterLifecycleCallback();
        }
    }

    @Override
    public void onCallStateChanged(CallEvent callEvent, Call.State state) {
        // Only Established triggers a re-evaluation; other states leave the overlay to repository
        // and media changes.
        if (state == Call.State.Established) {
            postShowOverlayMsg();
            registerLifecycleCallback();
        }
    }

    @Override
    public void onMediaStatusChanged(CallEvent event) {
        updateActiveOverlay();
    }

    private void stopService() {
        // Both overlay service classes are stopped, not just mServiceRunning, but nothing is
        // stopped while no service is recorded as running.
        if (mServiceRunning == null) return;
        Context context = AndroidUtil.getContext();
        context.stopService(new Intent(context, VideoService.class));
        context.stopService(new Intent(context, CallActivityButtonService.class));
        mServiceRunning = null;
    }

    private boolean shouldShowOverlay() {
        // An overlay is wanted when calls exist, it is not suppressed, and either no CallActivity
        // exists, it is not resumed, or it asks for one itself.
        if (Instance.Calls.getNonTerminalCount() == 0) return false;
        if (mIsDoNotShowOverlay) return false;
        CallActivity lastCallActivity = Activity.getLast(CallActivity.class);
        if (lastCallActivity == null) return true;
        return !lastCallActivity.isActivityResumed() || lastCallActivity.shouldShowOverlay();
    }

    private Class<? extends InCallOverlayService> getCorrectService() {
        // Video takes precedence over the button overlay; null means no overlay should run.
        if (!shouldShowOverlay()) return null;
        if (shouldShowVideoOverlay()) return VideoService.class;
        if (shouldShowButtonOverlay()) return CallActivityButtonService.class;
        return null;
    }

    public void updateActiveOverlay() {
        Class<? extends InCallOverlayService> correctService = getCorrectService();
        // For example, if VideoService runs and is still correct, nothing happens; if the choice
        // becomes null, the running service stops and startService does nothing.
        if (correctService == mServiceRunning) return;
        stopService();
        startService(correctService);
    }

    private void startService(Class<? extends InCallOverlayService> correctService) {
        if (correctService == null) return;
        Application application = Application.instance();
        application.startService(new Intent(application, correctService));
        mServiceRunning = correctService;
    }

    private boolean shouldShowVideoOverlay() {
        // Requires a controlled call from GuiCallHandler, camera permission and video in at least
        // one direction.
        final CallEvent controlledEvent = getControlledEvent();
        if (controlledEvent == null) return false;

        if (!AndroidUtil.checkPermission(Manifest.permission.CAMERA)) {
            return false;
        }

        final StreamAvailability videoAvailable = Instance.Calls.isVideoAvailable(controlledEvent);
        return videoAvailable.incoming || videoAvailable.outgoing;
    }

    private boolean shouldShowButtonOverlay() {
        return AndroidUtil.isSystemManagedCallIntegrationEnabled();
    }

    private void registerLifecycleCallback() {
        // The tracker may not exist yet, so the callback runs once it is available. The
        // registration check matters because Established can arrive once for each call.
        LifecycleTracker.getEventualInstance().onValue(lifecycleTracker -> {
            if (lifecycleTracker.isAlreadyRegistered(InCallOverlayManager.this)) return;
            lifecycleTracker.registerLifecycleListener(InCallOverlayManager.this);
        });
    }

    private void unregisterLifecycleCallback() {
        LifecycleTracker.getEventualInstance()
                .onValue(lifecycleTracker -> lifecycleTracker.unregisterLifecycleListener(InCallOverlayManager.this));
    }

    private void postShowOverlayMsg() {
        if (mIsDoNotShowOverlay) return;
        // The decision is made when the posted callback runs 200 ms later, so CallActivity's
        // resumed state at that moment is what counts.
        AndroidUtil.handler.postDelayed(this::updateActiveOverlay, 200);
    }

    @Override
    public void onActivityResumed(android.app.Activity activity) {
        // Stops the overlay at once, without consulting shouldShowOverlay.
        if (activity instanceof CallActivity) stopService();
    }

    @Override
    public void onActivityPaused(android.app.Activity activity) {
        if (activity instanceof CallActivity) postShowOverlayMsg();
    }

    private CallEvent getControlledEvent() {
        final GuiCallHandler guiCallHandler = (GuiCallHandler) getService(GuiCallHandler.class);
        return guiCallHandler.getControlledCall();
    }

    /**
     * Public entry that lifts suppression before scheduling a re-evaluation.
     */
    public void postShowOverlayMessage() {
        setDoNotShowOverlay(false);
        postShowOverlayMsg();
    }

    /**
     * Records a class as running without starting it, so updateActiveOverlay treats that class as
     * already active.
     */
    public void setServiceRunning(Class<? extends InCallOverlayService> service) {
        mServiceRunning = service;
    }

    public void setDoNotShowOverlay(boolean doNotShowOverlay) {
        mIsDoNotShowOverlay = doNotShowOverlay;
    }
}

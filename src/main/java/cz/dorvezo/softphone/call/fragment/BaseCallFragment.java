/*
 * Base call-screen fragment that links a call view to the softphone SDK. It follows the call that
 * GuiCallHandler marks as controlled and turns user clicks into SDK calls: mute, hangup, answer,
 * reject, start and stop video, and camera switching. Call state goes into live data, which is
 * combined with the proximity sensor to cover the screen while an incoming call rings. For camera,
 * microphone and storage permissions it keeps availability flags, shows snackbars on denial and
 * checks again on resume. Subclasses draw the mute and camera icons, and the view and
 * CallActionListener must be set before a snack or a dialog is needed.
 */
package cz.dorvezo.softphone.call.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.MutableLiveData;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.commons.livedata.FluentLiveData;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.internal.sensors.SensorsService;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.call.dialog.CallDialogManager;
import cz.dorvezo.softphone.call.mvxview.BaseCallViewMvx;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class BaseCallFragment extends Fragment implements BaseCallViewMvx.Listener,
		Listeners.OnMediaStatusChanged, Listeners.OnCallStateChanged, Listeners.OnNewCall, GuiCallHandler.Listener, Permission.OnResult {

	public static final Log LOG = new Log(BaseCallFragment.class);
	/**
	 * Written with postValue from onNewCall, onCallStateChanged and updateControlledCall, so SDK
	 * callbacks can update it from any thread.
	 */
	private final MutableLiveData<Call.State> mLiveCallState = new MutableLiveData<Call.State>();
	/**
	 * Shown while the proximity sensor is covered during incoming ringing, so the face cannot
	 * press buttons.
	 */
	private final DisableUiOnCallScreenDialog mDisableUiOnCallScreenDialog = new DisableUiOnCallScreenDialog();

	private BaseCallViewMvx mBaseCallViewMvx;
	/**
	 * These flags are set true on grant and false only when a denial snack is shown; the
	 * is*Available checks may still query the live permission when a flag is false.
	 */
	private boolean mStorageAvailable;
	private boolean mAudioAvailable;
	private boolean mVideoAvailable;
	private SnackBarHolder mSnackbarHolder;
	protected CallEvent mControlledCall;
	/**
	 * Maps each position to one camera; stays null until enumerateCameras runs from
	 * onActivityCreated or setCameraIcon.
	 */
	protected Map<CameraInfo.Position, CameraInfo> mCameras;
	protected boolean mConferenceSelected;
	protected CallActionListener mCallActionListener;
	/**
	 * Permissions reported as denied; onResume checks them again, so a grant made in system
	 * settings is picked up. It is null when nothing is pending.
	 */
	private HashSet<String> mCheckPermissionOnResume;
	private GuiCallHandler mGuiCallHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered here and unregistered in onDestroy, so the two must stay paired.
		mGuiCallHandler = getService(GuiCallHandler.class);

		mGuiCallHandler.registerListener(this);

		// Emits true only when the sensor is Covered, the call is IncomingRinging and the
		// preference is on. For example, covered while ringing gives true and the dialog shows;
		// answering moves the state to Established, which gives false and dismisses it.
		// distinctUntilChanged stops the same value from showing or dismissing twice.
		FluentLiveData.of(SDKServices.get(SensorsService.class).getProximityState())
				.combineLatest(FluentLiveData.of(mLiveCallState), (proximityState, state) -> {
					return proximityState == SensorsService.ProximityState.Covered &&
							    state == Call.State.IncomingRinging
									 && Instance.preferences.useProximitySensorForIncomingCalls.get();
				})
				.distinctUntilChanged()
				.get()
				.observe(this, isProximityCovered -> {
					Dialog dialog = mDisableUiOnCallScreenDialog.getDialog();
					if (isProximityCovered) {
						mDisableUiOnCallScreenDialog.show(requireActivity().getSupportFragmentManager(), "dialog");
					} else if (dialog != null && dialog.isShowing()) {
						mDisableUiOnCallScreenDialog.dismiss();
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		if(mCheckPermissionOnResume != null) {
			// Removals are collected apart because removing from the HashSet inside the for-each
			// loop would throw ConcurrentModificationException.
			List<String> removePermissions = new ArrayList<>();
			for(String permission : mCheckPermissionOnResume) {
				if(AndroidUtil.checkPermission(permission)) {
					onPermissionGranted(permission);
					removePermissions.add(permission);
				}
			}
			mCheckPermissionOnResume.removeAll(removePermissions);
			if(mCheckPermissionOnResume.isEmpty()) {
				// Reset to null so later resumes skip the loop until a new denial fills it.
				mCheckPermissionOnResume = null;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mGuiCallHandler.unregisterListener(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Only the camera is pre-checked here; audio and storage rely on the checks in
		// isAudioAvailable, isRecordingPossible and the state callback.
		if(Permission.check(Manifest.permission.CAMERA)) {
			onPermissionGranted(Manifest.permission.CAMERA);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With no controlled call, media and camera setup are skipped and mCameras stays null
		// until setCameraIcon fills it.
		if (!updateControlledCall()) {
			return;
		}

		onMediaStatusChanged(mControlledCall);

		enumerateCameras();

		// The real camera icon is shown only when outgoing video is possible; otherwise
		// onMediaStatusChanged has already set the camera-off icon.
		if (Instance.Calls.isVideoAvailable(mControlledCall).outgoing) {
			setCameraIcon();
		}
	}

	@Override
	public void onNewCall(CallEvent e) {
		mLiveCallState.postValue(Instance.Calls.getState(e));
	}

	@Override
	public void onCallStateChanged(CallEvent call, Call.State state) {
		mLiveCallState.postValue(state);
		// Permission checks run when the controlled call becomes Established. Only the first
		// missing one is reported: audio first, then camera (only if outgoing video is desired),
		// then storage (only if all calls are recorded).
		if (call == mControlledCall && state == Call.State.Established) {
			if (!AndroidUtil.checkPermission(Manifest.permission.RECORD_AUDIO)) {
				onPermissionDenied(Manifest.permission.RECORD_AUDIO);
			} else if (!AndroidUtil.checkPermission(Manifest.permission.CAMERA)
					&& Instance.Calls.getDesiredMedia(call).outgoingVideoEnabled) {
				onPermissionDenied(Manifest.permission.CAMERA);
			} else if (!AndroidUtil.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					&& SoftphoneGuiContext.instance().recordAllCalls.get()) {
				onPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
		}
	}

	/**
	 * Reads the handler's current call each time, so the click handlers act on whichever call is
	 * controlled now; it also posts that call's state.
	 */
	protected boolean updateControlledCall() {
		mControlledCall = mGuiCallHandler.getControlledCall();
		if (mControlledCall != null) {
			mLiveCallState.postValue(Instance.Calls.getState(mControlledCall));
		}
		return mControlledCall != null;
	}

	protected void setBaseView(BaseCallViewMvx baseView) {
		mBaseCallViewMvx = baseView;
	}

	@Override
	public void onCameraClicked() {
		CameraInfo currentCamera =  Instance.Video.getCurrentCamera();
		// Toggles between cameras: if the front camera is current, go to the back one; otherwise,
		// including when no camera is active, go to the front one.
		if(mCameras.get(CameraInfo.Position.Front).equals(currentCamera)) {
			switchCamera(CameraInfo.Position.Back);
		} else {
			switchCamera(CameraInfo.Position.Front);
		}
	}

	@Override
	public void onMuteClicked() {
		// Without microphone permission, a dialog offers the app settings instead of changing
		// mute.
		if(!isAudioAvailable()) {
			getDialogManager().showMicPermissionDialog(this::onSettingsClicked);
		} else {
			boolean wasMuted = Instance.Audio.isMuted();
			// Flips the SDK mute state and passes the new value to the subclass to redraw.
			Instance.Audio.setMuted(!wasMuted);
			changeMuteState(!wasMuted);
		}
	}

	private void onSettingsClicked() {
		Util.showAppSettings();
	}

	@Override
	public void onHangupClicked() {
		if (!updateControlledCall()) {
			return;
		}
		// A conference hangs up each of its calls; otherwise only the controlled call is ended.
		if(mGuiCallHandler.shouldPresentConference()) {
			for(CallEvent call : Instance.Calls.Conferences.getCalls(mControlledCall)) {
				Instance.Calls.hangup(call, "User click in call fragment");
			}
		} else {
			Instance.Calls.hangup(mControlledCall, "User click in call fragment");
		}
		mControlledCall = null;
	}

	@Override
	public void onMediaStatusChanged(CallEvent call) {
		if (!updateControlledCall()) {
			return;
		}
		// Event ids are compared so only media changes of the controlled call change the icon.
		if (call.getEventId() == mControlledCall.getEventId()) {
			if (!Instance.Calls.isVideoAvailable(call).outgoing) {
				setCameraIcon(AndroidUtil.getDrawable(R.drawable.ic_videocam_off_24dp));
			} else {
				setCameraIcon();
			}
		}
	}

	protected void onStopVideoClicked() {
		if (!updateControlledCall()) {
			return;
		}
		// Same as onStartVideoClicked except the second DesiredMedia flag; the icon is switched to
		// camera-off right away.
		Instance.Calls.setDesiredMedia(mControlledCall, new Call.DesiredMedia(true, false));

		setCameraIcon(AndroidUtil.getDrawable(R.drawable.ic_videocam_off_24dp));
	}

	protected void onStartVideoClicked() {
		// isVideoAvailable may show a permission snack as a side effect and then returns false.
		if (!(isVideoAvailable())) {
			return;
		}

		if (!updateControlledCall()) {
			return;
		}

		Instance.Calls.setDesiredMedia(mControlledCall, new Call.DesiredMedia(true, true));
	}

	protected void switchCamera(CameraInfo.Position cameraIndex) {
		if (!(isVideoAvailable())) {
			setCameraIcon(AndroidUtil.getDrawable(R.drawable.ic_videocam_off_24dp));
			return;
		}

		// The switch and icon update happen only when the target camera is not already active, but
		// video is requested in either case. Unknown stops video.
		switch (cameraIndex) {
			case Front:
				CameraInfo currentCamera = Instance.Video.getCurrentCamera();
				if (currentCamera == null || !Objects.equals(mCameras.get(CameraInfo.Position.Front).id, currentCamera.id)) {
					Instance.Video.switchCamera(mCameras.get(CameraInfo.Position.Front).id);
					setCameraIcon(AndroidUtil.getDrawable(R.drawable.ic_camera_front_24dp));
				}
				onStartVideoClicked();
				break;
			case Back:
				currentCamera = Instance.Video.getCurrentCamera();
				if (currentCamera == null || !Objects.equals(mCameras.get(CameraInfo.Position.Back).id, currentCamera.id)) {
					Instance.Video.switchCamera(mCameras.get(CameraInfo.Position.Back).id);
					setCameraIcon(AndroidUtil.getDrawable(R.drawable.ic_camera_rear_24dp));
				}
				onStartVideoClicked();
				break;
			case Unknown:
				onStopVideoClicked();
				break;
			default:
		}
	}

	private void setCameraIcon() {
		if (mCameras == null) {
			enumerateCameras();
		}

		// Uses the legacy Camera API count; with no cameras, or no active camera, the icon stays
		// as it is.
		if (android.hardware.Camera.getNumberOfCameras() > 0) {
			CameraInfo currentCamera = Instance.Video.getCurrentCamera();

			if (currentCamera == null) {
				return;
			}
			CameraInfo frontCamera = mCameras.get(CameraInfo.Position.Front);
			CameraInfo backCamera = mCameras.get(CameraInfo.Position.Back);
			if (frontCamera != null && frontCamera.id.equals(currentCamera.id)) {
				setCameraIcon(AndroidUtil.getDrawable(R.drawable.ic_camera_front_24dp));
			} else if (backCamera != null && backCamera.id.equals(currentCamera.id)) {
				setCameraIcon(AndroidUtil.getDrawable(R.drawable.ic_camera_rear_24dp));
			}
		}
	}

	private void enumerateCameras() {
		// Capacity is at least 2, one slot for each of Front and Back.
		mCameras = new HashMap<>(Math.max(2, android.hardware.Camera.getNumberOfCameras()));
		CameraInfo[] cameras = Instance.Video.enumerateCameras();
		// Walks the array backwards, so later puts overwrite and the first camera listed for each
		// position wins. For example, [front0, back1, front2] gives Front=front0 and Back=back1.
		for (int i = cameras.length - 1; i >= 0; i--) {
			CameraInfo camera = cameras[i];
			if (camera.position == CameraInfo.Position.Front) {
				mCameras.put(CameraInfo.Position.Front, camera);
			} else if (camera.position == CameraInfo.Position.Back) {
				mCameras.put(CameraInfo.Position.Back, camera);
			}
		}
	}

	protected CallDialogManager getDialogManager() {
		return mCallActionListener.getDialogManager();
	}

	protected boolean isRecordingPossible() {
		// True when the storage flag is set, or when no snack was produced. False when a snack was
		// shown or there was no view to show it in.
		return mStorageAvailable || !showPermissionSnack(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Override
	public void onPermission(String permission, Permission.Status status) {
		if(status == Permission.Status.Granted) {
			onPermissionGranted(permission);
		}
	}

	public void setBaseCallViewMvx(BaseCallViewMvx baseCallViewMvx) {
		mBaseCallViewMvx = baseCallViewMvx;
	}

	public void setCallActionListener(CallActionListener callActionListener) {
		mCallActionListener = callActionListener;
	}

	protected boolean isAudioAvailable() {
		// The microphone is checked against the live permission without showing a snack.
		return mAudioAvailable || Permission.check(Manifest.permission.RECORD_AUDIO);
	}

	protected boolean isVideoAvailable() {
		return mVideoAvailable || !showPermissionSnack(Manifest.permission.CAMERA);
	}

	// Returns true when a snack was shown, or when there is no view or activity to show it in.
	private boolean showPermissionSnack(String permission) {
		View view = getView();
		Activity activity = getActivity();
		if(view == null || activity == null) {
			LOG.warning("Cannot show snack without a view or activity!");
			return true;
		}
		boolean show;
		Runnable runnable;

		int text;
		// Picks the "denied permanently" text: camera, storage, or else microphone.
		if(permission.equals(Manifest.permission.CAMERA)) {
			text = R.string.camera_denied_permanently;
		} else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			text = R.string.storage_denied_permanently;
		} else {
			text = R.string.microphone_denied_permanently;
		}
		String settings;
		boolean goToSettings;
		// Without a rationale the action opens app settings. Otherwise it is a "grant" action: for
		// the microphone it unmutes; for others it asks for the permission again and the result
		// returns through onPermission.
		if(!Permission.shouldShowPermissionRationale(permission, getActivity())) {
			goToSettings = true;
			settings = AndroidUtil.getResources().getString(R.string.settings);
			runnable = this::onSettingsClicked;
		} else {
			goToSettings = false;
			settings = AndroidUtil.getResources().getString(R.string.grant);
			if(permission.equals(Manifest.permission.RECORD_AUDIO)) {
				runnable = () -> Instance.Audio.setMuted(false);
			} else {
				runnable = () -> Permission.fromStrings(permission).request(this);
			}
		}
		// Needs mBaseCallViewMvx to be set first.
		mBaseCallViewMvx.prepareLayoutForSnackBar();
		Snackbar snack = Permissions.showPermissionDeniedSnack(permission, text, runnable, getView(), goToSettings, settings);
		if(snack != null) {
			// Only the latest snack is kept; an earlier holder is replaced without being
			// dismissed.
			mSnackbarHolder = new SnackBarHolder(permission, snack);
			if(mCheckPermissionOnResume == null) {
				mCheckPermissionOnResume = new HashSet<>();
			}
			mCheckPermissionOnResume.add(permission);
			show = true;
		} else {
			show = false;
		}
		return show;
	}

	private static class SnackBarHolder {

		private final String snackPermission;
		private final Snackbar snack;

		public SnackBarHolder(String snackPermission, Snackbar snack) {
			this.snackPermission = snackPermission;
			this.snack = snack;
		}

		/**
		 * Dismisses only when the held snack was shown for the same permission.
		 */
		protected boolean canDismissSnackForPermission(String permission) {
			if(!permission.equals(snackPermission)) {
				return false;
			}

			snack.dismiss();
			return true;
		}
	}

	private void canDismissSnackForPermission(String permission) {
		if(mSnackbarHolder != null) {
			// The holder is cleared only after its snack was dismissed.
			if(mSnackbarHolder.canDismissSnackForPermission(permission)) {
				mSnackbarHolder = null;
			}
		}
	}

	/**
	 * grantResults must match permissions index by index; requestCode is not used.
	 */
	public void onPermissionRequestResult(int requestCode, String[] permissions, int[] grantResults) {
		for(int i = 0; i < permissions.length; i++) {
			if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				onPermissionGranted(permissions[i]);
			} else {
				onPermissionDenied(permissions[i]);
			}
		}
	}

	/**
	 * Every grant dismisses its snack first; granting RECORD_AUDIO also unmutes.
	 */
	protected void onPermissionGranted(String permission) {
		canDismissSnackForPermission(permission);
		switch (permission) {
			case Manifest.permission.CAMERA:
				mVideoAvailable = true;
				break;
			case Manifest.permission.WRITE_EXTERNAL_STORAGE:
				mStorageAvailable = true;
				break;
			case Manifest.permission.RECORD_AUDIO:
				mAudioAvailable = true;
				Instance.Audio.setMuted(false);
				break;
		}
	}

	private void onPermissionDenied(String permission) {
		// A flag is cleared only when its snack was shown or no view exists. Every denied
		// permission is still added to the recheck set, so a later grant is seen on resume.
		if(permission.equals(Manifest.permission.CAMERA)
				&& showPermissionSnack(Manifest.permission.CAMERA)) {
			mVideoAvailable = false;
			setCameraIcon(AndroidUtil.getDrawable(R.drawable.ic_videocam_off_24dp));
		} else if(permission.equals(Manifest.permission.RECORD_AUDIO) && showPermissionSnack(Manifest.permission.RECORD_AUDIO)) {
			changeMuteState(true);
			mAudioAvailable = false;
		} else if(permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				&& showPermissionSnack(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			mStorageAvailable = false;
		}
		if(mCheckPermissionOnResume == null) {
			mCheckPermissionOnResume = new HashSet<>();
		}
		mCheckPermissionOnResume.add(permission);
	}

	@Override
	public void onRejectClicked() {
		if (!updateControlledCall()) {
			return;
		}
		Instance.Calls.rejectIncomingEverywhere(mControlledCall, "User click in call fragment");
	}

	@Override
	public void onAnswerClicked() {
		// When the call offers incoming video, the plain answer button answers voice-only through
		// the current mControlledCall; otherwise the Auto intent is used after refreshing the
		// controlled call.
		if(Instance.Calls.offersIncomingVideo(mControlledCall)) {
			mGuiCallHandler.answerCallFromGui(mControlledCall, Call.DesiredMedia.voiceOnly());
		} else {
			answerCallWithIntent(Call.AnswerIntent.Auto);
		}
	}

	@Override
	public void onAnswerVideoClicked() {
		answerCallWithIntent(Call.AnswerIntent.VideoBothWays);
	}

	private void answerCallWithIntent(Call.AnswerIntent dm) {
		if (!updateControlledCall()) {
			return;
		}
		mGuiCallHandler.answerCallFromGui(mControlledCall, dm);
	}

	/**
	 * Supplies the dialog manager; it must be set before getDialogManager is called.
	 */
	public interface CallActionListener {
		CallDialogManager getDialogManager();
	}

	/**
	 * Called with the new mute state after a toggle, or with true when the microphone is denied.
	 */
	public abstract void changeMuteState(boolean mute);

	/**
	 * Receives the front, rear or camera-off icon chosen by the camera logic above.
	 */
	public abstract void setCameraIcon(Drawable cameraIcon);
}

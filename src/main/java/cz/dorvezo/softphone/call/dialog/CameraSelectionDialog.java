/*
 * Builds a camera picker for a call from the available camera positions: a "no camera" entry
 * first, then front and rear when present. It also marks which entry is currently active. init
 * must run before getAdapter, since it fills the label list and active index that the adapter
 * displays. onItemClick maps the chosen row back to a position for the listener. Both the click
 * handling and the icon lookup identify rows by comparing their text with the label constants.
 */
package cz.dorvezo.softphone.call.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.view.View;
import android.widget.AdapterView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.softphone.call.adapter.CallActionItemAdapter;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CameraSelectionDialog extends CallActionDialogFragment {

	/**
	 * Resolved once when the class loads; rows are recognised only by equality with these strings.
	 */
	public static final String LABEL_NO_CAMERA = AndroidUtil.getResources().getString(R.string.lbl_no_camera);
	public static final String LABEL_FRONT_CAMERA = AndroidUtil.getResources().getString(R.string.lbl_front_camera);
	public static final String LABEL_REAR_CAMERA = AndroidUtil.getResources().getString(R.string.lbl_rear_camera);

	private List<SpannableString> mCameras;
	/**
	 * Index into mCameras that the adapter shows as selected; left at 0 ("no camera") unless the
	 * current camera matches an offered position.
	 */
	private int mActivePosition;
	private CallDialogManager.CameraDialogListener mCameraDialogListener;

	public void init(Set<CameraInfo.Position> cameras,
					 CallDialogManager.CameraDialogListener cameraDialogListener) {
		mCameraDialogListener = cameraDialogListener;

		mCameras = new ArrayList<>();
		// Index 0 is always the "no camera" entry, so camera entries start at 1.
		mCameras.add(Util.getFontSpannableString(LABEL_NO_CAMERA));

		CameraInfo current = Instance.Video.getCurrentCamera();

		if(cameras.contains(CameraInfo.Position.Front)) {
			if (current != null && current.position == CameraInfo.Position.Front) {
				mActivePosition = 1;
			}
			mCameras.add(Util.getFontSpannableString(LABEL_FRONT_CAMERA));
		}

		if(cameras.contains(CameraInfo.Position.Back)) {
			if (current != null && current.position == CameraInfo.Position.Back) {
				// With Front and Back both offered, rear follows front at index 2. With Back
				// alone, the set has size 1 and rear sits at index 1.
				mActivePosition = cameras.size() > 1 ? 2 : 1;
			}
			mCameras.add(Util.getFontSpannableString(LABEL_REAR_CAMERA));
		}
	}

	@Override
	protected CameraAdapter getAdapter() {
		return new CameraAdapter(getActivity(), mCameras, mActivePosition);
	}

	@Override
	protected void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Text that matches no label sends no callback.
		String item = mCameras.get(position).toString();
		if(LABEL_NO_CAMERA.equals(item)) {
			mCameraDialogListener.onCameraSwitchClicked(CameraInfo.Position.Unknown);
		} else if(LABEL_FRONT_CAMERA.equals(item)) {
			mCameraDialogListener.onCameraSwitchClicked(CameraInfo.Position.Front);
		} else if(LABEL_REAR_CAMERA.equals(item)) {
			mCameraDialogListener.onCameraSwitchClicked(CameraInfo.Position.Back);
		}
	}

	public static class CameraAdapter extends CallActionItemAdapter {

		public CameraAdapter(Context context, List<SpannableString> objects,
							 int selectedPosition) {
			super(context, objects, selectedPosition);
		}

		@Override
		protected Drawable getItemDrawable(int position) {
			String item = getItem(position).toString();
			if(LABEL_NO_CAMERA.equals(item)) {
				return Theme.getDrawable("@ic_videocam_off_24dp");
			} else if(LABEL_FRONT_CAMERA.equals(item)) {
				return Theme.getDrawable("@ic_camera_front_24dp");
			} else if(LABEL_REAR_CAMERA.equals(item)) {
				return Theme.getDrawable("@ic_camera_rear_24dp");
			}
			// Rows whose text matches no label get no icon.
			return null;
		}
	}
}

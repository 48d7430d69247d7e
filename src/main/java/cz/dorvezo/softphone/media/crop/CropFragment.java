/*
 * Shows a picked image so the user can crop and rotate it, then hands the result back as media.
 * onCreateView reads the required URI argument and wires the buttons. onViewCreated hides the
 * system bars, creates the image loader and starts an asynchronous bitmap load. The accept button
 * stays disabled until doneLoadBitmap has initialized the crop view. Accepting saves the cropped
 * bitmap and passes a GalleryItem to getInterface().onProvideMedia, while cancel and every failure
 * path end in onDiscard.
 */
package cz.dorvezo.softphone.media.crop;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.filestorage.FileStorage;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.softphone.media.MediaProvider;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.systemUIcontroller.SystemUIControlFragment;

/**
 * Fragment for selecting part of image that should be provided. User can also rotate images.
 * Image can be provided as URI.
 */
public class CropFragment extends Fragment implements MediaProvider, SystemUIControlFragment
{
	/** URI string of the input image. */
	public static final String ARG_URI = "mediaUri";

	private static final Log LOG = new Log(CropFragment.class);
	private final boolean mShortFlow = false;

	private ImageLoader mImageLoader;
	private CropImageView mCropImageView = null;
	private View mLoadingView;
	private View mAcceptView;
	private Uri mMediaUri;
	private MediaType mMediaType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		// The URI argument is mandatory, so a missing argument fails immediately instead of
		// showing an empty cropper.
		if (getArguments() == null || getArguments().getString(ARG_URI) == null) {
			throw new IllegalArgumentException(
					"Invalid usage of CropFragment. ARG_URI argument needed!");
		}

		mMediaUri = Uri.parse(getArguments().getString(ARG_URI));
		// The type comes from the URI's MIME type, and accept() later uses it to generate the
		// saved file name.
		mMediaType = MediaType.fromMimeType(MediaUtils.getMimeType(mMediaUri));

		View view = inflater.inflate(R.layout.fragment_crop, container, false);
		mCropImageView = view.findViewById(R.id.cropView);
		mLoadingView = view.findViewById(R.id.loading);
		mAcceptView = view.findViewById(R.id.crop_image_ok);

		view.findViewById(R.id.crop_reset).setOnClickListener((v) ->
		{
			mCropImageView.reset();
		});
		view.findViewById(R.id.crop_rotate_left).setOnClickListener((v) ->
		{
			mCropImageView.rotate(-90);
		});
		view.findViewById(R.id.crop_rotate_right).setOnClickListener((v) ->
		{
			mCropImageView.rotate(90);
		});
		view.findViewById(R.id.crop_image_ok).setOnClickListener((v) ->
		{
			accept();
		});
		view.findViewById(R.id.crop_image_cancel).setOnClickListener((v) ->
		{
			cancel();
		});

		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// After the bars are hidden, the bottom inset pads the layout so the controls stay clear
		// of the navigation area, observed only for the view's lifecycle.
		getSystemUIController().hideSystemBars(getViewLifecycleOwner()).observe(getViewLifecycleOwner(), windowInsets -> {
			view.findViewById(R.id.crop_layout).setPadding(0, 0, 0, windowInsets.insetBottom);
		});

		mImageLoader = new ImageLoader(Glide.with(this));
		// This must run after the views are bound in onCreateView and after the loader is assigned
		// here, because startLoadBitmap uses mAcceptView, mLoadingView and mImageLoader.
		startLoadBitmap(mMediaUri);
	}

	private void accept()
	{
		// A null crop result is handled like a cancel rather than an error.
		Bitmap resultBitmap = mCropImageView.getResult();
		if (resultBitmap == null) {
			cancel();
			return;
		}

		String fileName = MediaUtils.generateFileName(mMediaType);
		String mimeType = MediaUtils.getMimeType(mMediaUri);
		FileStorage fs = FileStorageManager.getInstance();

		// Shared storage is tried first, and a null URI there triggers the cache fallback below.
		Uri uri = fs.save(resultBitmap, fileName, 1);
		if (uri == null) {
			LOG.warning("Failed to save crop sample to app shared storage, saving to cache.");
			uri = fs.saveToCache(resultBitmap, fileName);
		}

		if (uri != null) {
			GalleryItem item = new GalleryItem(uri, mimeType);
			getInterface().onProvideMedia(item);
		}
		else {
			ToastUtil.shortToast(R.string.cannot_save_image);
			getInterface().onDiscard();
		}
	}

	private void cancel()
	{
		getInterface().onDiscard();
	}

	private void doneLoadBitmap(Bitmap bitmap, RectF originalbounds, int originalRotationFlag)
	{
		mLoadingView.setVisibility(View.GONE);
		// A null or zero-sized bitmap cannot be cropped, so it shows an error and discards.
		if (bitmap != null && bitmap.getWidth() != 0 && bitmap.getHeight() != 0) {
			mCropImageView.initialize(bitmap, originalRotationFlag);
			mAcceptView.setEnabled(true);
		} else {
			ToastUtil.shortToast(R.string.cannot_load_image);
			cancel();
		}
	}

	private void startLoadBitmap(Uri uri)
	{
		if (uri != null) {
			// Accept is disabled while loading so accept() cannot read a crop view that has no
			// bitmap yet.
			mAcceptView.setEnabled(false);
			mLoadingView.setVisibility(View.VISIBLE);

			int screenHeight = AndroidUtil.getScreenHeight();
			final Rect originalbounds = new Rect();

			// A single override size bounds both sides by the screen height, and fitCenter keeps
			// the aspect ratio: with a 2000 px screen, a 4000x3000 photo loads as 2000x1500. Disk
			// caching is turned off.
			mImageLoader.asBitmap().load(uri)
					.override(screenHeight)
					.fitCenter()
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.into(new CustomTarget<Bitmap>()
					{
						@Override
						public void onLoadCleared(@Nullable Drawable placeholder)
						{
						}

						@Override
						public void onLoadFailed(@Nullable Drawable errorDrawable)
						{
							super.onLoadFailed(errorDrawable);
							ToastUtil.shortToast(R.string.cannot_load_image);
							cancel();
						}

						@Override
						public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition)
						{
							// The bounds rect is empty and the rotation flag is 0; doneLoadBitmap
							// only uses the flag.
							doneLoadBitmap(bitmap, new RectF(originalbounds), 0);
						}
					});
		}
		else {
			// Without a URI there is nothing to load, so it reports the failure and discards.
			ToastUtil.shortToast(R.string.cannot_load_image);
			cancel();
		}
	}
}

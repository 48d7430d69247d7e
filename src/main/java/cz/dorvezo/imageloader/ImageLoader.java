/*
 * Wraps a Glide RequestManager to load avatars and media previews. Avatar loads turn an
 * event-stream party, contact or quick-dial item into a file Uri and pass it to loadImage, which
 * reports a Bitmap, or null on any miss or failure, through BitmapLoadListener. Previews go into
 * an ImageView with disk caching and an optional transform and size. GIFs are shown animated, and
 * video frames get a play-button overlay. A per-view token map makes callbacks from superseded
 * preview loads do nothing, and loadImageInWorker is the blocking variant for background threads.
 */
package cz.dorvezo.imageloader;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Size;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.transform.Circular;
import cz.dorvezo.imageloader.transform.Rounded;
import cz.dorvezo.imageloader.transform.Transform;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.quickdial.QuickDialItem;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.util.Units;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;

public class ImageLoader
{
	private final RequestManager mGlide;
	/**
	 * Holds the token of each view's newest preview request; callbacks compare their captured
	 * token by identity. Weak keys let discarded views drop out of the map.
	 */
	private final Map<ImageView, Object> mPreviewTokens = new WeakHashMap<>();

	public ImageLoader(RequestManager glide)
	{
		mGlide = glide;
	}

	public void loadEventStreamDrawables(EventStream eventStream, DrawablesLoadListener drawablesLoadListener)
	{
		// A new loader per call, so its callback counter starts at zero.
		new EventStreamDrawableLoader(eventStream, this, drawablesLoadListener).load();
	}

	public void loadStreamPartyAvatar(StreamParty streamParty, boolean large, Integer size,
			BitmapLoadListener bitmapLoadListener)
	{
		String priority = streamParty.resolveContactPriority(null);
		// "smartContacts" and "contacts" both load the contact photo, "qd" loads the quick-dial
		// image, and any other value reports null at once.
		switch (priority) {
			case "smartContacts":
			case "contacts": {
				loadContactAvatar(streamParty.contactId, large, size, bitmapLoadListener);
				break;
			}
			case "qd": {
				// A missing quick-dial record reports null instead of loading.
				QuickDialItem item = QuickDialUtil.getStorage().getItem(streamParty.quickDialRecordId);
				if (item != null) {
					// An explicit size wins; without one, the size is derived from large.
					if (size != null) {
						loadQuickDialAvatar(item, size.intValue(), bitmapLoadListener);
					} else {
						loadQuickDialAvatar(item, false, bitmapLoadListener);
					}
				} else {
					bitmapLoadListener.onBitmapLoadFinished(null);
				}
				break;
			}
			default: {
				bitmapLoadListener.onBitmapLoadFinished(null);
			}
		}
	}

	/**
	 * Same routing without a size: contact photos decode at their natural size, while quick-dial
	 * images get a size derived from large.
	 */
	public void loadStreamPartyAvatar(StreamParty streamParty, boolean large,
			BitmapLoadListener bitmapLoadListener) {
		String priority = streamParty.resolveContactPriority(null);
		switch (priority) {
			case "smartContacts":
			case "contacts": {
				loadContactAvatar(streamParty.contactId, large, bitmapLoadListener);
				break;
			}
			case "qd": {
				loadQuickDialAvatar(streamParty.quickDialRecordId, large, bitmapLoadListener);
				break;
			}
			default: {
				bitmapLoadListener.onBitmapLoadFinished(null);
			}
		}
	}

	public void loadContactAvatar(ContactId contactId, boolean large, BitmapLoadListener bitmapLoadListener) {
		loadContactAvatar(contactId, large, null, bitmapLoadListener);
	}

	public void loadNotificationAvatar(StreamParty party, boolean large,
			BitmapLoadListener bitmapLoadListener) {
		// A fixed size from Units.dp(40.0f) is always passed as the override; large still chooses
		// which contact photo file is read.
		int dp40 = Units.dp(40.0f);
		loadStreamPartyAvatar(party, large, dp40, bitmapLoadListener);
	}

	public void loadContactAvatar(ContactId contactId, boolean large, Integer size, BitmapLoadListener bitmapLoadListener) {
		// The contact is looked up only for a non-null id whose source passes
		// isValidContactSource; otherwise null is reported.
		Json.Dict item = contactId != null && ContactFilterHelper.isValidContactSource(contactId.source) ? Instance.Contacts.get(contactId) : null;
		Contact contact = item != null ? new Contact(item) : null;
		if (contact != null) {
			loadContactAvatar(contact, large, size, bitmapLoadListener);
		} else {
			bitmapLoadListener.onBitmapLoadFinished(null);
		}
	}

	public void loadContactAvatar(Contact contact, boolean large,
			BitmapLoadListener bitmapLoadListener) {
		loadContactAvatar(contact, large, null, bitmapLoadListener);
	}

	public void loadContactAvatar(Contact contact, boolean large, Integer size,
			BitmapLoadListener bitmapLoadListener) {
		// large selects the large photo file. If the resulting Uri is null, loadImage reports
		// null.
		File imagePath = large ? contact.getLargePhotoPath() : contact.getPhotoPath();
		Uri photoImageUri = FileStorageManager.getInstance().getUri(imagePath);
		loadImage(photoImageUri, size, bitmapLoadListener);
	}

	public void loadQuickDialAvatar(String recordId, boolean large,
			BitmapLoadListener bitmapLoadListener) {
		loadQuickDialAvatar(QuickDialUtil.getStorage().getItem(recordId), large, bitmapLoadListener);
	}

	public void loadQuickDialAvatar(QuickDialItem quickDialItem, boolean large,
			BitmapLoadListener bitmapLoadListener) {
		// large uses the screen width as the size; otherwise the quick-dial icon dimension is
		// used, truncated to int.
		int size = large ? AndroidUtil.getScreenWidth() :
				(int) AndroidUtil.getResources().getDimension(R.dimen.dimen_qd_icon);

		if (quickDialItem != null) {
			loadQuickDialAvatar(quickDialItem, size, bitmapLoadListener);
		} else {
			bitmapLoadListener.onBitmapLoadFinished(null);
		}
	}

	public void loadQuickDialAvatar(QuickDialItem quickDialItem, int size,
			BitmapLoadListener bitmapLoadListener) {
		// An item with no file id has no image, so null is reported without touching Glide.
		if (TextUtils.isEmpty(quickDialItem.getFileId())) {
			bitmapLoadListener.onBitmapLoadFinished(null);
			return;
		}

		File file = SoftphoneGuiContext.instance().pathFromId(
				quickDialItem.getFileId(), quickDialItem.getFileExt());
		Uri photoImageUri = FileStorageManager.getInstance().getUri(file);
		loadImage(photoImageUri, size, bitmapLoadListener);
	}

	public void loadImage(Uri uri, Integer size, BitmapLoadListener imageLoadListener) {
		if (uri == null) {
			imageLoadListener.onBitmapLoadFinished(null);
			return;
		}

		// Avatar requests write nothing to Glide's disk cache.
		RequestBuilder<Bitmap> request = mGlide.asBitmap().load(uri).diskCacheStrategy(DiskCacheStrategy.NONE);

		if (size != null) {
			// override(int) bounds both sides, so 120 requests a 120×120 target.
			request = request.override(size.intValue());
		}

		// The target is not tied to a view. The listener gets the bitmap on success or null on
		// failure.
		request.into(new CustomTarget<Bitmap>()
		{

			@Override
			public void onResourceReady(@NonNull Bitmap resource,
					@Nullable Transition<? super Bitmap> transition)
			{
				imageLoadListener.onBitmapLoadFinished(resource);
			}

			@Override
			public void onLoadFailed(@Nullable Drawable errorDrawable)
			{
				imageLoadListener.onBitmapLoadFinished(null);
			}

			@Override
			public void onLoadCleared(@Nullable Drawable placeholder)
			{ }
		});
	}

	/**
	 * Blocks until the decode finishes. It returns null on the main thread, on interruption or on
	 * load failure. size must be non-null because its width and height are read, and Glide's
	 * default disk caching applies here.
	 */
	public Bitmap loadImageInWorker(Uri uri, Size size) {
		// blocking load, not allowed on the main thread
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			return null;
		}

		Bitmap bitmap = null;

		try {
			// submit() returns a future, and get() blocks this thread until it completes.
			bitmap = mGlide.asBitmap().load(uri).submit(size.getWidth(), size.getHeight()).get();
		} catch (InterruptedException | ExecutionException e) {
			// Ignore, don't show bitmap
		}

		return bitmap;
	}

	/** Drops the view's preview: a load still running for it no longer sets it. */
	public void clearPreview(ImageView imageView) {
		mGlide.clear(imageView);
		mPreviewTokens.remove(imageView);
	}

	public void loadPreview(File file, Drawable placeholder, ImageView imageView, Size size, Transform<Bitmap> transform, ImageViewLoadListener listener) {
		loadPreviewInternal(file, placeholder, imageView, size, transform, listener);
	}

	public void loadPreview(Uri uri, Drawable placeholder, ImageView imageView, Size size, Transform<Bitmap> transform, ImageViewLoadListener listener) {
		loadPreviewInternal(uri, placeholder, imageView, size, transform, listener);
	}

	private void loadPreviewInternal(Object element, Drawable placeholder, ImageView imageView,
			Size size, Transform<Bitmap> transform, ImageViewLoadListener listener) {
		// Cancels whatever is bound to the view, then replaces its token. If A is loaded and then
		// B on the same view, A's later callback sees B's token and returns.
		mGlide.clear(imageView);
		Object token = new Object();
		mPreviewTokens.put(imageView, token);

		// The placeholder gets the same transform, so its shape matches the final image.
		if (placeholder != null) {
			imageView.setImageDrawable(transform != null ? applyTransform(placeholder, transform)
					: placeholder);
		}

		// A null File or Uri ends here as a failure, after the placeholder is already shown.
		if (!(element instanceof File) && !(element instanceof Uri)) {
			listener.onImageViewLoadFinished(imageView, false);
			return;
		}

		boolean isGif = false;
		if (element instanceof File) {
			File file = (File) element;
			// The suffix test is case-sensitive, so "clip.GIF" takes the bitmap path.
			isGif = file.getName().endsWith(".gif");
		} else if (element instanceof Uri) {
			Uri uri = (Uri) element;
			isGif = FileUtil.getFileNameFromUri(AndroidUtil.getContext(), uri).endsWith(".gif");
		}

		String mimeType = null;
		if (element instanceof File) {
			File file = (File) element;
			mimeType = MediaUtils.getMimeType(file);
		} else if (element instanceof Uri) {
			Uri uri = (Uri) element;
			mimeType = MediaUtils.getMimeType(uri);
		}

		// Videos go through the bitmap path, and the decoded frame gets a play overlay.
		boolean isVideo = MediaType.fromMimeType(mimeType) == MediaType.VIDEO;

		// Unlike avatars, previews are cached on disk.
		RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);

		if (transform != null) {
			requestOptions = requestOptions.transform(transform.getArray());
		}

		if (size != null) {
			requestOptions = requestOptions.override(size.getWidth(), size.getHeight());
		}

		// GIFs load as GifDrawable so they stay animated; the return keeps the bitmap request from
		// also running.
		if (isGif) {
			mGlide.asGif()
					.apply(requestOptions)
					.load(element)
					.into(new CustomTarget<GifDrawable>()
					{
						@Override
						public void onResourceReady(GifDrawable resource, Transition<? super GifDrawable> transition)
						{
							if (mPreviewTokens.get(imageView) != token) { return; }
							// Drops any Glide request still bound to the view so it cannot
							// overwrite this drawable.
							mGlide.clear(imageView);
							// Stopped before being attached and started after, so it animates only
							// once it is in the view.
							resource.stop();
							imageView.setImageDrawable(resource);
							resource.start();
							listener.onImageViewLoadFinished(imageView, true);
						}

						@Override
						public void onLoadCleared(@Nullable Drawable placeholder)
						{
						}

						@Override
						public void onLoadFailed(@Nullable Drawable errorDrawable)
						{
							if (mPreviewTokens.get(imageView) != token) { return; }
							listener.onImageViewLoadFinished(imageView, false);
						}
					});
			return;
		}

		mGlide.asBitmap()
				.apply(requestOptions)
				.load(element)
				.into(new CustomTarget<Bitmap>()
				{
					@Override
					public void onResourceReady(Bitmap resource,
							@Nullable Transition<? super Bitmap> transition)
					{
						if (mPreviewTokens.get(imageView) != token) { return; }
						mGlide.clear(imageView);
						if (isVideo)
						{
							// overlay a play button on a circular background
							Bitmap playVideo = AvatarDrawable.drawableToBitmap(
									AndroidUtil.getDrawable(R.drawable.ic_play_arrow_24px));
							// The circle's diameter is 1.1 times the icon width, truncated, so an
							// icon 48 px wide gets a 52 px circle (52.8 truncated).
							Bitmap playVideoBackground = DrawableUtil.getCircleCropBitmap(DrawableUtil
									.getColorBitmap(AndroidUtil.getResources().getColor(R.color.play_video_btn_bg_color),
											(int) (playVideo.getWidth() * 1.1f)));

							Bitmap resultPlayVideoBitmap = DrawableUtil.mergeOverlayImage(resource, playVideoBackground, playVideo);
							imageView.setImageDrawable(
									new BitmapDrawable(AndroidUtil.getResources(), resultPlayVideoBitmap));}

						else
						{
							imageView.setImageDrawable(
									new BitmapDrawable(AndroidUtil.getResources(), resource));
						}
						listener.onImageViewLoadFinished(imageView, true);
					}

					@Override
					public void onLoadCleared(@Nullable Drawable placeholder)
					{

					}

					@Override
					public void onLoadFailed(@Nullable Drawable errorDrawable)
					{
						// A failure for a superseded request is ignored, so the listener only
						// hears about the current load.
						if (mPreviewTokens.get(imageView) != token) { return; }
						listener.onImageViewLoadFinished(imageView, false);
					}
				});
	}

	/**
	 * Only Rounded and Circular are recognised; any other transform returns the drawable
	 * unchanged. Rounded passes the first and last rounding entries, so {8, 16} gives 8 and 16,
	 * and {12} gives 12 twice.
	 */
	public static Drawable applyTransform(Drawable drawable, Transform<Bitmap> transform)
	{
		Bitmap transformed = null;
		if (transform instanceof Rounded) {
			int[] rounding = ((Rounded) transform).getRounding();
			transformed = DrawableUtil.getRoundedCornerBitmap(drawable, rounding[0],
					rounding[rounding.length - 1]);
		}
		if (transform instanceof Circular) {
			transformed = DrawableUtil.getCircleCropBitmap(drawable);
		}
		return transformed != null ? new BitmapDrawable(AndroidUtil.getResources(), transformed)
				: drawable;
	}

	/**
	 * Receives null for every miss or failure in the avatar paths, so implementations must handle
	 * null.
	 */
	public interface BitmapLoadListener
	{
		void onBitmapLoadFinished(Bitmap bitmap);
	}

	/**
	 * Receives one drawable per party not marked "isMe".
	 */
	public interface DrawablesLoadListener
	{
		void onDrawablesLoadingFinished(Drawable[] drawables);
	}

	/**
	 * success is false for a null element or a failed decode; superseded requests report nothing.
	 */
	public interface ImageViewLoadListener {
		void onImageViewLoadFinished(ImageView imageView, boolean success);
	}

	/**
	 * These pass straight through to the RequestManager with no token tracking or cache policy
	 * applied here.
	 */
	public RequestBuilder<Drawable> load(String s)
	{
		return mGlide.load(s);
	}

	public RequestBuilder<Drawable> load(File file) {
		return mGlide.load(file);
	}

	public RequestBuilder<Bitmap> asBitmap() {
		return mGlide.asBitmap();
	}
}

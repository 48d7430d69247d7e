package cz.dorvezo.softphone.media;

import android.net.Uri;

import cz.dorvezo.softphone.message.data.GalleryItem;

/**
 * The activity that receives the media chosen in its fragments (camera result, crop...).
 */
public interface MediaProviderInterface {
    void onProvideMedia(GalleryItem... galleryItems);

    /**
     * The user wants the media at the uri cropped before it is provided.
     */
    void onCropRequested(Uri uri);

    /**
     * The user wants to take the media again.
     */
    void onRetryProvider();

    void onDiscard();
}

package cz.dorvezo.softphone.media;

import android.net.Uri;

import cz.dorvezo.softphone.message.data.GalleryItem;

/**
 * The activity that receives the media chosen in its fragments (camera result, crop...).
 */
public interface MediaProviderInterface {
    void onProvideMedia(GalleryItem... galleryItems);

    void onCropRequested(Uri uri);

    void onRetryProvider();

    void onDiscard();
}

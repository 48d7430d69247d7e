package cz.dorvezo.softphone.message.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx
import cz.dorvezo.softphone.message.data.GalleryItem

/**
 * The view for showing the currently selected media.
 */
interface MessageMediaViewMvx : ObservableViewMvx<MessageMediaViewMvx.Listener> {

    /**
     * All listener for reporting user interaction with the media in this view.
     */
    interface Listener {
        fun onMediaItemClick(item: GalleryItem)

        fun onMediaItemDeleteClick(item: GalleryItem)
    }
    /**
     * Display the selected media in the view.
     */
    fun showMediaItems(items: Collection<GalleryItem>)

    fun setDisabled(disabled: Boolean)
}

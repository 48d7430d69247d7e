/*
 * Defines the contract between a conversation screen's view and the code driving it. State is
 * pushed in through the set and show methods, while the compose text and container views are read
 * back out. User actions come back as Listener callbacks, the listener type of ObservableViewMvx.
 * List content comes from a ConversationListModel, and multi-select actions go to a
 * ConversationActionMenu; both are handed over in initView.
 */
package cz.dorvezo.softphone.message.mvxview;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import cz.dorvezo.common.viewmvx.ObservableViewMvx;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.message.data.GalleryItem;

import java.util.Collection;
import java.util.List;

public interface MessageDetailMvx extends ObservableViewMvx<MessageDetailMvx.Listener> {
    String MENU_TYPE_AUDIO = "audio";
    String MENU_TYPE_IMAGE = "image";
    String MENU_TYPE_VIDEO = "video";
    String MENU_TYPE_DOCUMENT = "document";
    /**
     * Joins the four type names with commas and no spaces, giving "audio,document,image,video";
     * the order follows this concatenation, not the order of the constants above.
     */
    String DEFAULT_ALLOWED_ATTACHMENTS = MENU_TYPE_AUDIO + "," + MENU_TYPE_DOCUMENT + "," + MENU_TYPE_IMAGE + "," + MENU_TYPE_VIDEO;
    /**
     * Item ids for the attachment menu; voice is 0, so the four ids cover 0 to 3 with no gaps.
     */
    int MENU_DOCUMENTS = 1;
    int MENU_CAMERA = 2;
    int MENU_GALLERY = 3;
    int MENU_VOICE = 0;

    /**
     * Passes in the source of the message list entries and the handler for the multi-select action
     * menu.
     */
    void initView(ConversationListModel model, ConversationActionMenu actionMenu);

    void setupContactInfo(String displayName, boolean isContact);

    void setTitleText(String name);

    void setContactNameText(String name);

    void setContactNumberText(String number);

    void refreshMessagesList();

    void scrollListToEnd(boolean smooth);

    void setSendingAccount(String desc);

    void showToolbar(boolean show);

    void setupMediaInProgress(Collection<GalleryItem> items);

    void showMediaInProgress(MessageEvent event);

    void hideMediaInProgress();

    ViewGroup getRecorderViewContainer();

    ViewGroup getAddressViewContainer();

    ViewGroup getAttachmentsViewContainer();

    Toolbar getToolbar();

    void showNotFoundAlert();

    View getEventListView();

    String getMessageText();

    /**
     * Replaces the compose text and places the cursor at selectionStart.
     */
    void setMessageText(String s, int selectionStart);

    void clearComposeView();

    void enableSendButton(boolean enable);

    void showTypingStatus(boolean isTyping);

    void dismissActionMenu();

    View getToolbarInfoView();

    void showComposeMessageView(boolean show);

    void setComposeViewDisabled(boolean disabled);

    boolean isComposeViewDisabled();

    void setComposeViewMode(boolean showAddress);

    interface ConversationListModel {
        int getCount();

        int getUnreadCount();

        MessageEvent getItem(int position);

        /**
         * Returns the most recent outgoing message event held by the model.
         */
        MessageEvent getLastOutgoingItem();
    }

    interface ConversationActionMenu {
        AppCompatDelegate getDelegate();

        /**
         * Receives the clicked item id together with the currently checked message events; the
         * boolean result tells whether the click was handled.
         */
        boolean onActionMenuItemClick(int id, Collection<MessageEvent> checkedItems);

        void onUpdateActionMenu(Menu menu, Collection<MessageEvent> checkedItems);
    }

    interface Listener {
        void onMessageAttachmentClicked(int position);

        void onScrollStateChanged(int state);

        void onScrollFinished(int first);

        void onContactInfoClicked();

        /**
         * messageDbId names one stored message while accountId carries a list of ids; forMms marks
         * the request as an MMS download.
         */
        void onDownloadRequested(long messageDbId, List<Long> accountId, boolean forMms);

        void openCamera(boolean video, boolean multiple);

        void openGallery(String galleryMimeTypes, boolean multiple, boolean improvedFilter);

        void openDocument(String mimeType, boolean multiple);

        void openVoiceRecording();

        void sendComposingMessage(boolean composingMessage);

        void onSendMessageLongPressed();

        void onSendMessageDoubleTap();

        void onSendMessageSingleTap();

        void onSelectAccountClicked();
    }
}

/*
 * Builds and runs the conversation screen: it inflates the message layout, wires up the toolbar
 * contact info, the message list with its typing footer, the compose box and the send button, and
 * passes user gestures to every registered listener. A controller drives the screen through the
 * setters and calls initView with the list model. initView creates the ConversationAdapter the
 * first time and updates its model on later calls. The idle-scroll handler and the adapter
 * callbacks below read that adapter. The attachment popup and the image/video/audio flags are set
 * up once in the constructor from the default account's allowed attachment types.
 */
package cz.dorvezo.softphone.message.mvxview;

import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.dorvezo.ali.Log;
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.message.ConversationAdapter;
import cz.dorvezo.softphone.message.GalleryMenuPopup;
import cz.dorvezo.softphone.message.MessagePreview;
import cz.dorvezo.softphone.message.MessageTextView;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.message.MessagesSelectionMode;
import cz.dorvezo.softphone.message.ProgressTextView;
import cz.dorvezo.softphone.message.SelectionModeTransition;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.message.data.TypingProgressView;
import cz.dorvezo.softphone.widget.MenuPopup;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Util;

import java.util.Collection;
import java.util.List;

public class MessageDetailMvxImpl extends BaseObservableViewMvx<MessageDetailMvx.Listener>
		implements	MessageDetailMvx,
					MessageTextView.OnMediaActionListener,
					MessageTextView.OnMessageTypeListener,
					ProgressTextView.OnDownloadStartListener,
					ConversationAdapter.OnAdapterListener {
	public static final Log LOG = new Log(MessageDetailMvxImpl.class);

	private final Toolbar mToolbar;
	private final View mToolbarInfoView;
	private final TextView mNameView;
	private final TextView mNumberView;
	private final TextView mSelectAccountView;

	private final View mTypingStatusView;
	private final TypingProgressView mTypingStatusProgress;
	private final ListView mEventListView;
	private final MessageTextView mMessageTextView;

	private final View mComposeMessageView;
	private final ViewGroup mAttachmentsViewContainer;
	private final ViewGroup mRecorderViewContainer;
	private final ViewGroup mAddressViewContainer;
	private final TextView mAlertView;

	private final MessagePreview mMediaProgressView;
	private final FloatingActionButton mSendButton;
	private final GestureDetector mSendButtonGestureDetector;
	private final LayoutInflater mInflater;
	private int mHeaderPosition;
	private ConversationAdapter mConversationAdapter;
	private String mTitle;
	private GalleryMenuPopup mGalleryMenuPopup;
	private boolean mIsVideoEnabled;
	private boolean mIsImageEnabled;
	private boolean mIsAudioEnabled;

	/**
	 * Splits raw touches on the send button into confirmed single tap, double tap and long press,
	 * so each reaches the listeners as its own event.
	 */
	private final GestureDetector.SimpleOnGestureListener mSendButtonGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public void onLongPress(MotionEvent e) {
			for (MessageDetailMvx.Listener listener : getListeners()) {
				listener.onSendMessageLongPressed();
			}
			super.onLongPress(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			for (MessageDetailMvx.Listener listener : getListeners()) {
				listener.onSendMessageDoubleTap();
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			// Only the single tap checks the disabled compose state. Double tap and long press
			// reach listeners even while composing is disabled.
			if (!mMessageTextView.isDisabled()) {
				for (MessageDetailMvx.Listener listener : getListeners()) {
					listener.onSendMessageSingleTap();
				}
			}
			return true;
		}
	};

	public MessageDetailMvxImpl(LayoutInflater inflater,
								@Nullable ViewGroup parent) {
		// The message layout becomes the root view, so the findViewById calls below search inside
		// it.
		setRootView(inflater.inflate(R.layout.message_detail, parent));

		mInflater = inflater;
		mToolbar = findViewById(R.id.toolbar);
		mToolbarInfoView = inflater.inflate(R.layout.toolbar_info, parent);

		mToolbarInfoView.findViewById(R.id.contact_info_view).setOnClickListener(v -> {
			for (MessageDetailMvx.Listener listener : getListeners()) {
				listener.onContactInfoClicked();
			}
		});

		mNameView = mToolbarInfoView.findViewById(R.id.name_view);
		mNumberView = mToolbarInfoView.findViewById(R.id.number_view);
		mSelectAccountView = mToolbarInfoView.findViewById(R.id.selected_account_view);
		mSelectAccountView.setOnClickListener(v -> {
			for (MessageDetailMvx.Listener listener : getListeners()) {
				listener.onSelectAccountClicked();
			}
		});

		mTypingStatusView = inflater.inflate(R.layout.typing_status_footer, parent);
		mTypingStatusProgress = mTypingStatusView.findViewById(R.id.typing_status);

		mTypingStatusProgress.setDotColor(Theme.getColor("@message_typing_dots_color"));

		mEventListView = findViewById(R.id.conversation_list);
		// The typing indicator is a list footer, so it scrolls after the last message. It also
		// adds one row to the ListView's own count, which scrollListToEnd relies on.
		mEventListView.addFooterView(mTypingStatusView);

		mMessageTextView = findViewById(R.id.message_text_view);
		mComposeMessageView = findViewById(R.id.msg_compose_container);

		mAttachmentsViewContainer = findViewById(R.id.message_attachments_view_container);
		mRecorderViewContainer = findViewById(R.id.recorder_view_container);
		mAddressViewContainer = findViewById(R.id.address_view_container);
		mAlertView = findViewById(R.id.alert_view);

		mMediaProgressView = findViewById(R.id.process_message_preview);

		mEventListView.setDividerHeight(0);

		mEventListView.setFastScrollEnabled(false);
		// The background is mirrored for right-to-left layouts so the bubble shape follows the
		// text direction.
		mMessageTextView.setBackground(DrawableUtil.getRtlMirroredDrawable(Theme.getDrawable("@message_text_bg")));

		mMessageTextView.setOnMediaActionListener(this);
		mMessageTextView.setOnMessageTypeListener(this);

		// This must run after mMessageTextView is assigned, because it calls
		// setMultimediaSupported on it.
		initMultiMediaSupport();
		mSendButton = findViewById(R.id.send_button);
		mSendButtonGestureDetector = new GestureDetector(getContext(), mSendButtonGestureListener);
		// The event goes to the button itself, so its pressed state still shows, and to the
		// gesture detector. Returning true consumes it, so a separate click listener would never
		// fire.
		mSendButton.setOnTouchListener((v, event) -> {
			mSendButton.onTouchEvent(event);
			mSendButtonGestureDetector.onTouchEvent(event);
			return true;
		});

		mEventListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The last visible position can be the footer row, so it is clamped to the last
				// adapter item. For example, with 20 messages and the footer visible at position
				// 20, listeners receive 19.
				if (scrollState == SCROLL_STATE_IDLE) {
					int endOfList = Math.min(
						view.getLastVisiblePosition(),
						mConversationAdapter.getCount() - 1
					);
					for (MessageDetailMvx.Listener listener : getListeners()) {
						listener.onScrollStateChanged(endOfList);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@Override
	public void enableSendButton(boolean enable) {
		mSendButton.setEnabled(enable);
	}

	@Override
	public Toolbar getToolbar() {
		return mToolbar;
	}

	@Override
	public ViewGroup getAttachmentsViewContainer() {
		return mAttachmentsViewContainer;
	}

	@Override
	public ViewGroup getAddressViewContainer() {
		return mAddressViewContainer;
	}

	@Override
	public ViewGroup getRecorderViewContainer() {
		return mRecorderViewContainer;
	}

	@Override
	public View getToolbarInfoView() {
		return mToolbarInfoView;
	}

	@Override
	public void setSendingAccount(@Nullable String sendingAccount) {
		// A null account hides the selector, and any non-null value is shown as its label.
		if (sendingAccount != null) {
			mSelectAccountView.setVisibility(View.VISIBLE);
			mSelectAccountView.setText(sendingAccount);
		} else {
			mSelectAccountView.setVisibility(View.GONE);
		}
	}

	@Override
	public void setContactNameText(@NonNull String text) {
		mNameView.setText(text);
	}

	@Override
	public void setContactNumberText(String text) {
		mNumberView.setText(text);
	}

	@Override
	public void setupContactInfo(@Nullable String alias, boolean hasHeaderView) {
		mNameView.setText(alias);

		// With a header view, the name is centred vertically and the number line is hidden.
		// Without one, the layout and visibility are left as they are.
		if (hasHeaderView) {
			RelativeLayout.LayoutParams lp =
					(RelativeLayout.LayoutParams) mNameView.getLayoutParams();
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			mNameView.setLayoutParams(lp);
			mNumberView.setVisibility(View.GONE);
		}
	}

	@Override
	public void showComposeMessageView(boolean show) {
		mComposeMessageView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void showTypingStatus(boolean show) {
		// INVISIBLE rather than GONE keeps the footer's height reserved while the dots are hidden.
		mTypingStatusProgress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

	}

	@Override
	public View getEventListView() {
		return mEventListView;
	}

	@Override
	public void refreshMessagesList() {
		// Before initView there is no adapter, so the refresh is skipped.
		if (mConversationAdapter != null) {
			mConversationAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void dismissActionMenu() {
		if (mConversationAdapter != null) {
			mConversationAdapter.showMessagesSelectionMode(false);
		}
	}

	@Override
	public void initView(MessageDetailMvx.ConversationListModel model,
						 MessageDetailMvx.ConversationActionMenu actionMenu) {
		mToolbar.setVisibility(View.VISIBLE);
		// When selection mode changes, the list runs its transition and redraws. The lambda's
		// return value is null.
		MessagesSelectionMode selectionMode = new MessagesSelectionMode(actionMenu, () -> {
			if (mConversationAdapter != null) {
				SelectionModeTransition.Companion.runTransition(mEventListView);
				mConversationAdapter.notifyDataSetChanged();
			}
			return null;
		});

		// Only the first call uses the selection mode and action menu built here. Later calls just
		// swap the model, and the new MessagesSelectionMode is dropped.
		if (mConversationAdapter == null) {
			mConversationAdapter = new ConversationAdapter(getContext(), model, selectionMode, mInflater, this);
			mEventListView.setAdapter(mConversationAdapter);
			mConversationAdapter.setOnDownloadStartListener(this);
		} else {
			mConversationAdapter.updateModel(model);
		}
	}

	private void initMultiMediaSupport() {
		AccountXml defaultAccount = Instance.Registration.getDefaultAccount();
		// With no default account, or an empty allowedAttachments value, all four types are
		// allowed.
		String allowedAttachmentsString = "";
		if (defaultAccount != null){
			allowedAttachmentsString = defaultAccount.getString("allowedAttachments");
		}

		if (TextUtils.isEmpty(allowedAttachmentsString)) {
			allowedAttachmentsString = "audio,document,image,video";
		}
		// Tokens may have spaces around them, for example "audio, image". They are trimmed in the
		// switch below.
		String[] allowedAttachments = allowedAttachmentsString.split(",");

		boolean supportMultiMedia = MessageUtil.isMediaMessagingSupported() && allowedAttachments.length > 0;
		mMessageTextView.setMultimediaSupported(supportMultiMedia);

		if (supportMultiMedia) {
			// The popup is built once, and its menu items are added only on that pass. If it
			// already exists, only its colours are refreshed.
			if (mGalleryMenuPopup == null) {
				mGalleryMenuPopup = new GalleryMenuPopup(getContext(), R.layout.gallery_popup);
				mGalleryMenuPopup.setFocusable(false);
				Util.setDrawableColor(
					mGalleryMenuPopup.getContentView().findViewById(R.id.menu_container).getBackground(),
					Theme.getColor("@message_bottom_container_background"));
				mGalleryMenuPopup.setButtonBgColor(Theme.getColor("@message_send_button_background"));

				boolean cameraAdded = false;
				// Unknown tokens fall to default and add nothing. The flags only move from false
				// to true here.
				for (String allowedType : allowedAttachments) {
					switch (allowedType.trim()) {
						case "audio":
							mIsAudioEnabled = true;
							mGalleryMenuPopup.addMenu(MENU_ITEM_VOICE, getString(R.string.lbl_voice),
									Theme.getDrawable("@attachment_voice"));
							break;
						// The "image" token sets the image flag and then shares the camera and
						// gallery items with "video".
						case "image":
							mIsImageEnabled = true;
							// fall through: images also use the camera and gallery menu items
						case "video":
							if (!mIsVideoEnabled) {
								// The video flag turns true only for an actual "video" token,
								// because an "image" token also reaches this line. Once true, it
								// stays true.
								mIsVideoEnabled = allowedType.trim().equals("video");
							}
							// This keeps the camera and gallery items from being added twice. For
							// example, "image,video" sets both flags but adds one camera item and
							// one gallery item.
							if (cameraAdded) break;
							cameraAdded = true;
							mGalleryMenuPopup.addMenu(MENU_ITEM_CAMERA, getString(R.string.lbl_camera),
									Theme.getDrawable("@attachment_camera"));
							mGalleryMenuPopup.addMenu(MENU_ITEM_GALLERY, getString(R.string.lbl_gallery),
									Theme.getDrawable("@attachment_gallery"));
							break;
						case "document":
							mGalleryMenuPopup.addMenu(MENU_ITEM_DOCUMENT, getString(R.string.document),
									Theme.getDrawable("@attachment_file"));
							break;
						default:
							break;
					}
				}
				mGalleryMenuPopup.setOnMenuItemClickListener(mMenuPopupClickListener);
			} else {
				mGalleryMenuPopup.setButtonBgColor(Theme.getColor("@message_send_button_background"));
				mGalleryMenuPopup.updateMenuBgColor();
			}
		}
	}

	@Override
	public void showNotFoundAlert() {
		mComposeMessageView.setVisibility(View.GONE);
		mAlertView.setBackgroundColor(Theme.getColor("@toolbar_background_color"));
		mAlertView.setVisibility(View.VISIBLE);
	}

	@Override
	public String getMessageText() {
		return mMessageTextView.getText();
	}

	@Override
	public void setMessageText(String text, int cursorPosition) {
		mMessageTextView.setText(text);

		// A position of 0 or less leaves the caret wherever setText put it.
		if (cursorPosition > 0) {
			mMessageTextView.setSelection(cursorPosition);
		}
	}

	@Override
	public void setupMediaInProgress(Collection<GalleryItem> items) {
		mMediaProgressView.setUpPreview(items);
	}

	@Override
	public void showMediaInProgress(MessageEvent event) {
		mMediaProgressView.showPreview(event);
		mMediaProgressView.showProgress(true);
		mMediaProgressView.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideMediaInProgress() {
		// Hiding only when visible avoids clearing a preview that was never shown.
		if (mMediaProgressView.getVisibility() == View.VISIBLE) {
			mMediaProgressView.showProgress(false);
			mMediaProgressView.setVisibility(View.GONE);
			mMediaProgressView.clearPreview();
		}
	}

	@Override
	public void onAddMediaClicked(@NonNull View view) {
		// The attachment menu pops up anchored to the send button.
		mGalleryMenuPopup.show(mSendButton);
	}

	@Override
	public void setComposeViewDisabled(boolean disable) {
		mMessageTextView.setDisabled(disable);
		// Half opacity shows the disabled state, while isDisabled on the text view also blocks the
		// send single tap.
		mComposeMessageView.setAlpha(disable ? 0.5f : 1f);
	}

	@Override
	public boolean isComposeViewDisabled() {
		return mMessageTextView.isDisabled();
	}

	@Override
	public void clearComposeView() {
		mMessageTextView.clearText();
	}

	@Override
	public void setComposeViewMode(boolean multiLine) {
		mMessageTextView.setMultilineMode(multiLine);
	}

	@Override
	public void showToolbar(boolean show) {
		mToolbar.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setTitleText(String title) {
		// The title is only stored here. It is used for the "send to" prompt passed to the
		// document and gallery pickers.
		mTitle = title;
	}

	@Override
	public void scrollListToEnd(boolean now) {
		if (mConversationAdapter == null) return;
		final Runnable scrollRunnable = () -> {
			if (mConversationAdapter.getUnreadMessageCount() > 0) {
				// The ListView count includes the typing footer. For example, with 20 adapter
				// items, a count of 21 and 3 unread, the position is 21 - 1 - 3 = 17, the first of
				// the unread items at 17, 18 and 19.
				mHeaderPosition = mEventListView.getCount() - 1 - mConversationAdapter.getUnreadMessageCount();
				mEventListView.setSelection(mHeaderPosition);
			} else {
				// With nothing unread, the list jumps to the last adapter item rather than the
				// footer.
				mEventListView.setSelection(mConversationAdapter.getCount() - 1);
			}
		};
		if (now) {
			scrollRunnable.run();
		} else {
			// Posting runs the scroll on a later pass of the UI thread, after the list has handled
			// its pending changes.
			mEventListView.post(scrollRunnable);
		}
	}

	/**
	 * These indices are the ids given to addMenu, and mMenuPopupClickListener maps clicks back
	 * through them.
	 */
	private static final int MENU_ITEM_VOICE = 0;
	private static final int MENU_ITEM_DOCUMENT = 1;
	private static final int MENU_ITEM_CAMERA = 2;
	private static final int MENU_ITEM_GALLERY = 3;

	/**
	 * Each menu choice becomes one listener call, carrying the flags collected in
	 * initMultiMediaSupport. The document picker gets the audio flag, and the camera and gallery
	 * get the image and video flags.
	 */
	MenuPopup.OnMenuItemClickListener mMenuPopupClickListener = menuItemIndex -> {
		String prompt = getString(R.string.send_to, mTitle);
		if (menuItemIndex == MENU_ITEM_VOICE) {
			for (MessageDetailMvx.Listener listener : getListeners()) {
				listener.openVoiceRecording();
			}
		} else if (menuItemIndex == MENU_ITEM_DOCUMENT) {
			for (MessageDetailMvx.Listener listener : getListeners()) {
				listener.openDocument(prompt, mIsAudioEnabled);
			}
		} else if (menuItemIndex == MENU_ITEM_CAMERA) {
			for (MessageDetailMvx.Listener listener : getListeners()) {
				listener.openCamera(mIsImageEnabled, mIsVideoEnabled);
			}
		} else if (menuItemIndex == MENU_ITEM_GALLERY) {
			for (MessageDetailMvx.Listener listener : getListeners()) {
				listener.openGallery(prompt, mIsImageEnabled, mIsVideoEnabled);
			}
		} else {
			// Any index not added by initMultiMediaSupport is logged as a bug and ignored.
			LOG.bug("Unknown type of menu click item: " + menuItemIndex);
		}
	};

	/**
	 * In selection mode a tap toggles the item's selection. Otherwise it toggles the message
	 * times.
	 */
	@Override
	public void onItemClick(int position) {
		if (mConversationAdapter.isInSelectionMode()) {
			mConversationAdapter.selectItem(position);
		} else {
			mConversationAdapter.toggleTime();
		}
	}

	/**
	 * A long press enters selection mode and selects the pressed item in one step.
	 */
	@Override
	public void onItemLongClick(int position) {
		mConversationAdapter.showMessagesSelectionMode(true);
		mConversationAdapter.selectItem(position);
	}

	/**
	 * In selection mode, tapping an attachment selects its message instead of opening it.
	 */
	@Override
	public void onAttachmentClick(int position) {
		if (mConversationAdapter.isInSelectionMode()) {
			mConversationAdapter.selectItem(position);
		} else{
			for (MessageDetailMvx.Listener listener : getListeners()) {
				listener.onMessageAttachmentClicked(position);
			}
		}
	}

	/**
	 * This passes the adapter's end-of-list event straight to the listeners as onScrollFinished.
	 */
	@Override
	public void onScrollReachedEndOfList(int position) {
		for (MessageDetailMvx.Listener listener : getListeners()) {
			listener.onScrollFinished(position);
		}
	}

	/**
	 * Download requests from the list items are passed on unchanged.
	 */
	@Override
	public void onDownloadRequested(long localId, List<Long> fileIds, boolean returnOnResponse) {
		for (MessageDetailMvx.Listener listener : getListeners()) {
			listener.onDownloadRequested(localId, fileIds, returnOnResponse);
		}
	}

	/**
	 * The typing state from the compose box is passed to the listeners, who decide whether to send
	 * a composing notice.
	 */
	@Override
	public void sendComposingMessage(boolean isTyping) {
		for (MessageDetailMvx.Listener listener : getListeners()) {
			listener.sendComposingMessage(isTyping);
		}
	}
}

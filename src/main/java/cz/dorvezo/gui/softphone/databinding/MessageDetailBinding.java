/*
 * Binds the message detail screen: a RelativeLayout root whose fields cover a toolbar, top bar,
 * conversation list, compose and bottom-control areas, attachment, gallery and recorder
 * containers, a message text view, a preview view, a send button and an alert text. The inflate
 * overloads create the tree and pass its root to bind. bind fills fourteen fields by id lookup, in
 * a fixed order. It takes the fifteenth, messageLayout, from the root itself. If a lookup finds
 * nothing, bind stops and throws a NullPointerException naming that id, and no instance is
 * created.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.message.MessagePreview;
import cz.dorvezo.softphone.message.MessageTextView;

public final class MessageDetailBinding implements ViewBinding {
  /**
   * This holds the View handed to bind, cast to RelativeLayout. It is the same object as
   * messageLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout addressViewContainer;

  @NonNull
  public final TextView alertView;

  @NonNull
  public final LinearLayout attachmentsPreviewContainer;

  @NonNull
  public final RelativeLayout bottomControlsContainer;

  @NonNull
  public final ListView conversationList;

  @NonNull
  public final FrameLayout galleryView;

  @NonNull
  public final FrameLayout messageAttachmentsViewContainer;

  /**
   * This field is not looked up by id. bind assigns the root view here, so messageLayout, rootView
   * and getRoot() all refer to one object.
   */
  @NonNull
  public final RelativeLayout messageLayout;

  @NonNull
  public final MessageTextView messageTextView;

  @NonNull
  public final RelativeLayout msgComposeContainer;

  @NonNull
  public final MessagePreview processMessagePreview;

  @NonNull
  public final FrameLayout recorderViewContainer;

  @NonNull
  public final FloatingActionButton sendButton;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final FrameLayout topbarLayout;

  /**
   * Only bind calls this constructor, and only after every lookup has returned a view, so all
   * fifteen fields are always non-null.
   */
  private MessageDetailBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout addressViewContainer, @NonNull TextView alertView,
      @NonNull LinearLayout attachmentsPreviewContainer,
      @NonNull RelativeLayout bottomControlsContainer, @NonNull ListView conversationList,
      @NonNull FrameLayout galleryView, @NonNull FrameLayout messageAttachmentsViewContainer,
      @NonNull RelativeLayout messageLayout, @NonNull MessageTextView messageTextView,
      @NonNull RelativeLayout msgComposeContainer, @NonNull MessagePreview processMessagePreview,
      @NonNull FrameLayout recorderViewContainer, @NonNull FloatingActionButton sendButton,
      @NonNull Toolbar toolbar, @NonNull FrameLayout topbarLayout) {
    this.rootView = rootView;
    this.addressViewContainer = addressViewContainer;
    this.alertView = alertView;
    this.attachmentsPreviewContainer = attachmentsPreviewContainer;
    this.bottomControlsContainer = bottomControlsContainer;
    this.conversationList = conversationList;
    this.galleryView = galleryView;
    this.messageAttachmentsViewContainer = messageAttachmentsViewContainer;
    this.messageLayout = messageLayout;
    this.messageTextView = messageTextView;
    this.msgComposeContainer = msgComposeContainer;
    this.processMessagePreview = processMessagePreview;
    this.recorderViewContainer = recorderViewContainer;
    this.sendButton = sendButton;
    this.toolbar = toolbar;
    this.topbarLayout = topbarLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessageDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes are not applied against any container. The
    // caller must attach getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessageDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps the returned View as the layout's own root, which bind
    // needs. Attaching happens separately below.
    View root = inflater.inflate(R.layout.message_detail, parent, false);
    // A true attachToParent with a null parent fails at addView, so callers that ask to attach
    // must pass a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessageDetailBinding bind(@NonNull View rootView) {
    int id;
    // id keeps the last id tried. Breaking out of this block skips the return and leaves id
    // pointing at the missing view for the error message.
    missingId: {
      id = R.id.address_view_container;
      FrameLayout addressViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (addressViewContainer == null) {
        break missingId;
      }

      id = R.id.alert_view;
      TextView alertView = ViewBindings.findChildViewById(rootView, id);
      if (alertView == null) {
        break missingId;
      }

      id = R.id.attachments_preview_container;
      LinearLayout attachmentsPreviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (attachmentsPreviewContainer == null) {
        break missingId;
      }

      id = R.id.bottom_controls_container;
      RelativeLayout bottomControlsContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomControlsContainer == null) {
        break missingId;
      }

      id = R.id.conversation_list;
      ListView conversationList = ViewBindings.findChildViewById(rootView, id);
      if (conversationList == null) {
        break missingId;
      }

      id = R.id.gallery_view;
      FrameLayout galleryView = ViewBindings.findChildViewById(rootView, id);
      if (galleryView == null) {
        break missingId;
      }

      id = R.id.message_attachments_view_container;
      FrameLayout messageAttachmentsViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (messageAttachmentsViewContainer == null) {
        break missingId;
      }

      // The root view is cast directly, with no lookup or null check. This line runs after the
      // first seven lookups, so for a root that is not a RelativeLayout, an earlier missing child
      // is reported first. Otherwise the ClassCastException is thrown here, before the later
      // lookups.
      RelativeLayout messageLayout = (RelativeLayout) rootView;

      id = R.id.message_text_view;
      MessageTextView messageTextView = ViewBindings.findChildViewById(rootView, id);
      if (messageTextView == null) {
        break missingId;
      }

      id = R.id.msg_compose_container;
      RelativeLayout msgComposeContainer = ViewBindings.findChildViewById(rootView, id);
      if (msgComposeContainer == null) {
        break missingId;
      }

      id = R.id.process_message_preview;
      MessagePreview processMessagePreview = ViewBindings.findChildViewById(rootView, id);
      if (processMessagePreview == null) {
        break missingId;
      }

      id = R.id.recorder_view_container;
      FrameLayout recorderViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (recorderViewContainer == null) {
        break missingId;
      }

      id = R.id.send_button;
      FloatingActionButton sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.topbarLayout;
      FrameLayout topbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (topbarLayout == null) {
        break missingId;
      }

      // This is the same cast as for messageLayout, so both arguments are the same root object.
      return new MessageDetailBinding((RelativeLayout) rootView, addressViewContainer, alertView,
          attachmentsPreviewContainer, bottomControlsContainer, conversationList, galleryView,
          messageAttachmentsViewContainer, messageLayout, messageTextView, msgComposeContainer,
          processMessagePreview, recorderViewContainer, sendButton, toolbar, topbarLayout);
    }
    // getResourceName gives the id's package:type/name form. For example, a missing send button
    // produces "Missing required view with ID: <package>:id/send_button".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

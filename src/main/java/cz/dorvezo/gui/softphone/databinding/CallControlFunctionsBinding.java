/*
 * Binds the call-controls layout, which is a LinearLayout root holding three LinearLayout
 * containers and ten CallControlButton controls, each exposed as a public final field. The inflate
 * overloads build the view tree and pass its root to bind. bind looks up all thirteen ids in a
 * fixed order and builds an instance only if every one is found. If one is missing, it throws a
 * NullPointerException naming the first missing id. An instance holds nothing but these view
 * references, all set once in the private constructor.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.call.widget.CallControlButton;

public final class CallControlFunctionsBinding implements ViewBinding {
  /**
   * This is the View passed to bind, cast to LinearLayout. The cast happens only after every child
   * lookup has succeeded.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CallControlButton addCallBtn;

  @NonNull
  public final CallControlButton addCallBtnMultiCall;

  @NonNull
  public final CallControlButton attTransferBtn;

  /**
   * Each field's declared type is the type its lookup is assigned to in bind. If the layout
   * changes a view to an unrelated class, bind fails with a ClassCastException instead of
   * returning.
   */
  @NonNull
  public final LinearLayout auxControlsContainer;

  @NonNull
  public final LinearLayout basicControlsContainer;

  @NonNull
  public final CallControlButton dtmfCommandsBtn;

  @NonNull
  public final LinearLayout fullControlsContainer;

  @NonNull
  public final CallControlButton holdBtn;

  @NonNull
  public final CallControlButton joinBtn;

  @NonNull
  public final CallControlButton keypadBtn;

  @NonNull
  public final CallControlButton recordingBtn;

  @NonNull
  public final CallControlButton splitBtn;

  @NonNull
  public final CallControlButton transferBtn;

  /**
   * The constructor is private and only bind calls it, so no instance can exist with any field
   * left null.
   */
  private CallControlFunctionsBinding(@NonNull LinearLayout rootView,
      @NonNull CallControlButton addCallBtn, @NonNull CallControlButton addCallBtnMultiCall,
      @NonNull CallControlButton attTransferBtn, @NonNull LinearLayout auxControlsContainer,
      @NonNull LinearLayout basicControlsContainer, @NonNull CallControlButton dtmfCommandsBtn,
      @NonNull LinearLayout fullControlsContainer, @NonNull CallControlButton holdBtn,
      @NonNull CallControlButton joinBtn, @NonNull CallControlButton keypadBtn,
      @NonNull CallControlButton recordingBtn, @NonNull CallControlButton splitBtn,
      @NonNull CallControlButton transferBtn) {
    this.rootView = rootView;
    this.addCallBtn = addCallBtn;
    this.addCallBtnMultiCall = addCallBtnMultiCall;
    this.attTransferBtn = attTransferBtn;
    this.auxControlsContainer = auxControlsContainer;
    this.basicControlsContainer = basicControlsContainer;
    this.dtmfCommandsBtn = dtmfCommandsBtn;
    this.fullControlsContainer = fullControlsContainer;
    this.holdBtn = holdBtn;
    this.joinBtn = joinBtn;
    this.keypadBtn = keypadBtn;
    this.recordingBtn = recordingBtn;
    this.splitBtn = splitBtn;
    this.transferBtn = transferBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CallControlFunctionsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout attributes are not resolved against any container. The
    // returned tree is detached, and the caller must add getRoot() to a parent itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CallControlFunctionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here lets parent supply LayoutParams for the root while leaving the tree
    // detached. The explicit addView below then attaches it when asked, and bind always receives
    // the layout's own root instead of parent.
    View root = inflater.inflate(R.layout.call_control_functions, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CallControlFunctionsBinding bind(@NonNull View rootView) {
    int id;
    // Leaving this labeled block early skips the return. The code after it then reports whichever
    // id was assigned last, which is the first one that was not found.
    missingId: {
      id = R.id.add_call_btn;
      CallControlButton addCallBtn = ViewBindings.findChildViewById(rootView, id);
      if (addCallBtn == null) {
        break missingId;
      }

      id = R.id.add_call_btn_multi_call;
      CallControlButton addCallBtnMultiCall = ViewBindings.findChildViewById(rootView, id);
      if (addCallBtnMultiCall == null) {
        break missingId;
      }

      id = R.id.att_transfer_btn;
      CallControlButton attTransferBtn = ViewBindings.findChildViewById(rootView, id);
      if (attTransferBtn == null) {
        break missingId;
      }

      id = R.id.auxControlsContainer;
      LinearLayout auxControlsContainer = ViewBindings.findChildViewById(rootView, id);
      if (auxControlsContainer == null) {
        break missingId;
      }

      id = R.id.basicControlsContainer;
      LinearLayout basicControlsContainer = ViewBindings.findChildViewById(rootView, id);
      if (basicControlsContainer == null) {
        break missingId;
      }

      id = R.id.dtmf_commands_btn;
      CallControlButton dtmfCommandsBtn = ViewBindings.findChildViewById(rootView, id);
      if (dtmfCommandsBtn == null) {
        break missingId;
      }

      id = R.id.fullControlsContainer;
      LinearLayout fullControlsContainer = ViewBindings.findChildViewById(rootView, id);
      if (fullControlsContainer == null) {
        break missingId;
      }

      id = R.id.hold_btn;
      CallControlButton holdBtn = ViewBindings.findChildViewById(rootView, id);
      if (holdBtn == null) {
        break missingId;
      }

      id = R.id.join_btn;
      CallControlButton joinBtn = ViewBindings.findChildViewById(rootView, id);
      if (joinBtn == null) {
        break missingId;
      }

      id = R.id.keypad_btn;
      CallControlButton keypadBtn = ViewBindings.findChildViewById(rootView, id);
      if (keypadBtn == null) {
        break missingId;
      }

      id = R.id.recording_btn;
      CallControlButton recordingBtn = ViewBindings.findChildViewById(rootView, id);
      if (recordingBtn == null) {
        break missingId;
      }

      id = R.id.split_btn;
      CallControlButton splitBtn = ViewBindings.findChildViewById(rootView, id);
      if (splitBtn == null) {
        break missingId;
      }

      id = R.id.transfer_btn;
      CallControlButton transferBtn = ViewBindings.findChildViewById(rootView, id);
      if (transferBtn == null) {
        break missingId;
      }

      // The root cast is reached only after all thirteen lookups pass, so a missing child is
      // reported before a wrong root type would be.
      return new CallControlFunctionsBinding((LinearLayout) rootView, addCallBtn,
          addCallBtnMultiCall, attTransferBtn, auxControlsContainer, basicControlsContainer,
          dtmfCommandsBtn, fullControlsContainer, holdBtn, joinBtn, keypadBtn, recordingBtn, splitBtn,
          transferBtn);
    }
    // getResourceName turns the numeric id into its package:type/name form. For example, a missing
    // hold button yields "Missing required view with ID: <package>:id/hold_btn".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

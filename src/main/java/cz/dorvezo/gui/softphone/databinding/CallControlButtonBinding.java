/*
 * Wraps a small call-control button layout and keeps typed references to its ActionBtn and
 * ActionTitle views. inflate adds the layout's views directly into the given parent, then binds
 * against that parent, so the parent becomes the root that getRoot returns. bind finds each
 * required child by id and throws a NullPointerException naming the first id it cannot find.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.widget.FloatActionButton;

public final class CallControlButtonBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final FloatActionButton ActionBtn;

  @NonNull
  public final TextView ActionTitle;

  private CallControlButtonBinding(@NonNull View rootView,
      @NonNull FloatActionButton ActionBtn, @NonNull TextView ActionTitle) {
    this.rootView = rootView;
    this.ActionBtn = ActionBtn;
    this.ActionTitle = ActionTitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static CallControlButtonBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The parent is required because the layout is attached to it and then acts as the binding
    // root. A null parent fails here, before anything is inflated.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the new views to parent, so the lookups below search
    // parent itself.
    inflater.inflate(R.layout.call_control_button, parent);
    return bind(parent);
  }

  @NonNull
  public static CallControlButtonBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the last id tried, so a break leaves it set to the missing view. For
    // example, if ActionBtn is found but ActionTitle is not, the message is built from
    // R.id._action_title.
    missingId: {
      id = R.id._action_btn;
      FloatActionButton ActionBtn = ViewBindings.findChildViewById(rootView, id);
      if (ActionBtn == null) {
        break missingId;
      }

      id = R.id._action_title;
      TextView ActionTitle = ViewBindings.findChildViewById(rootView, id);
      if (ActionTitle == null) {
        break missingId;
      }

      return new CallControlButtonBinding((View) rootView, ActionBtn, ActionTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

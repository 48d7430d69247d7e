/*
 * Gives typed access to the title text and the rule_item_list recycler inside the
 * rule_selection_dialog layout. bind must find both children under a LinearLayout root, or it
 * throws.
 */
package cz.dorvezo.gui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.R;

public final class RuleSelectionDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView title;

  @NonNull
  public final RecyclerView ruleItemList;

  private RuleSelectionDialogBinding(@NonNull LinearLayout rootView, @NonNull TextView title, @NonNull RecyclerView ruleItemList) {
    this.rootView = rootView;
    this.title = title;
    this.ruleItemList = ruleItemList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RuleSelectionDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RuleSelectionDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout parameters come from parent when one is given; attaching is done separately, so a
    // true attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.rule_selection_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RuleSelectionDialogBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order and record their id first; the first null breaks out, leaving id
    // on that view so the message below can name it.
    missingId: {
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.rule_item_list;
      RecyclerView ruleItemList = ViewBindings.findChildViewById(rootView, id);
      if (ruleItemList == null) {
        break missingId;
      }

      // Reached only when both children were found.
      return new RuleSelectionDialogBinding((LinearLayout) rootView, title, ruleItemList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

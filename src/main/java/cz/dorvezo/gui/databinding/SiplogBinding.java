/*
 * Binds the siplog layout, giving typed access to a TabLayout of tabs and a ViewPager2 content
 * pager under a LinearLayout root. Callers get an instance from inflate or bind. Both children are
 * found once, in order, and if either is absent, binding stops with an exception.
 */
package cz.dorvezo.gui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import cz.dorvezo.gui.R;

public final class SiplogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final ViewPager2 content;

  private SiplogBinding(@NonNull LinearLayout rootView, @NonNull TabLayout tabs, @NonNull ViewPager2 content) {
    this.rootView = rootView;
    this.tabs = tabs;
    this.content = content;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SiplogBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent, so the root stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SiplogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.siplog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SiplogBinding bind(@NonNull View rootView) {
    int id;
    // tabs is looked up before content, so if both are absent the exception names tabs.
    missingId: {
      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.content;
      ViewPager2 content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      // Reached only with both views present; the root cast fails for any root that is not a
      // LinearLayout.
      return new SiplogBinding((LinearLayout) rootView, tabs, content);
    }
    // Converts the recorded id into its resource name for the error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

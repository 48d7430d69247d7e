/*
 * Binds the browser fragment layout, whose root view is itself a BrowserView, so there are no
 * child lookups. The inflate overloads inflate the layout and pass it to bind, which only checks
 * for null and casts the root.
 */
package cz.dorvezo.gui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import cz.dorvezo.browser.BrowserView;
import cz.dorvezo.gui.R;

public final class FragmentBrowserBinding implements ViewBinding {
  @NonNull
  private final BrowserView rootView;

  private FragmentBrowserBinding(@NonNull BrowserView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public BrowserView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBrowserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBrowserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches directly; the root is added to parent afterward, and only when
    // requested.
    View root = inflater.inflate(R.layout.fragment_browser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBrowserBinding bind(@NonNull View rootView) {
    // Null is rejected explicitly because no child lookup would otherwise catch it before the
    // cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a BrowserView throws ClassCastException here.
    return new FragmentBrowserBinding((BrowserView) rootView);
  }
}

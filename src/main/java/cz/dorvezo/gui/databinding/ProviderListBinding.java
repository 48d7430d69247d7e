/*
 * Binds the provider_list layout to typed fields: the newSipAccount and newGSMAccount buttons, a
 * swipe-refresh container, the recycler list and an empty-state text. inflate creates the view
 * tree and hands it to bind. bind looks each child up in a fixed order and either returns a fully
 * populated binding or throws, naming the first absent view.
 */
package cz.dorvezo.gui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.R;

public final class ProviderListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button newSipAccount;

  @NonNull
  public final Button newGSMAccount;

  @NonNull
  public final SwipeRefreshLayout providerListSwipeRefresh;

  @NonNull
  public final RecyclerView providerList;

  @NonNull
  public final TextView providerListEmptyText;

  private ProviderListBinding(@NonNull LinearLayout rootView, @NonNull Button newSipAccount, @NonNull Button newGSMAccount, @NonNull SwipeRefreshLayout providerListSwipeRefresh, @NonNull RecyclerView providerList, @NonNull TextView providerListEmptyText) {
    this.rootView = rootView;
    this.newSipAccount = newSipAccount;
    this.newGSMAccount = newGSMAccount;
    this.providerListSwipeRefresh = providerListSwipeRefresh;
    this.providerList = providerList;
    this.providerListEmptyText = providerListEmptyText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProviderListBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form inflates with no parent and never attaches.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProviderListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed to the inflater; the root is added to parent below instead,
    // which requires parent to be non-null when that flag is true.
    View root = inflater.inflate(R.layout.provider_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProviderListBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block holds the success path, and any failed lookup breaks out of it with id set
    // to that lookup. A layout lacking only provider_list breaks at the fourth of the five
    // lookups, so provider_list_empty_text is never searched.
    missingId: {
      id = R.id.new_sip_account;
      Button newSipAccount = ViewBindings.findChildViewById(rootView, id);
      if (newSipAccount == null) {
        break missingId;
      }

      id = R.id.newGSMAccount;
      Button newGSMAccount = ViewBindings.findChildViewById(rootView, id);
      if (newGSMAccount == null) {
        break missingId;
      }

      id = R.id.provider_list_swipe_refresh;
      SwipeRefreshLayout providerListSwipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (providerListSwipeRefresh == null) {
        break missingId;
      }

      id = R.id.provider_list;
      RecyclerView providerList = ViewBindings.findChildViewById(rootView, id);
      if (providerList == null) {
        break missingId;
      }

      id = R.id.provider_list_empty_text;
      TextView providerListEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (providerListEmptyText == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so binding a root of another type fails with
      // ClassCastException after all lookups succeed.
      return new ProviderListBinding((LinearLayout) rootView, newSipAccount, newGSMAccount, providerListSwipeRefresh, providerList, providerListEmptyText);
    }
    // getResourceName turns the numeric id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the grain detail layout, rooted in a CoordinatorLayout, to eight typed child views: an app
 * bar, a toolbar, a floating action button, a scrolling detail container and four contract-status
 * views. Both inflate methods finish in bind, which looks each id up in order and throws naming
 * the first absent one, so a returned binding never holds a null field.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ActivityGrainDetailBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  /**
   * Four contract-status views with separate ids: two LinearLayout containers, a TextView and a
   * Button; the two containers share a type, so swapping the contract_buttons and
   * contract_status_info_view ids in the layout would still bind without error.
   */
  @NonNull
  public final LinearLayout contractButtons;

  @NonNull
  public final Button contractStatusActionButton;

  @NonNull
  public final TextView contractStatusInfoTextView;

  @NonNull
  public final LinearLayout contractStatusInfoView;

  @NonNull
  public final Toolbar detailToolbar;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final NestedScrollView itemDetailContainer;

  /**
   * Parameter order must match the argument order in bind; the two LinearLayout parameters could
   * be swapped there without a compile error.
   */
  private ActivityGrainDetailBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull LinearLayout contractButtons,
      @NonNull Button contractStatusActionButton, @NonNull TextView contractStatusInfoTextView,
      @NonNull LinearLayout contractStatusInfoView, @NonNull Toolbar detailToolbar,
      @NonNull FloatingActionButton fab, @NonNull NestedScrollView itemDetailContainer) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.contractButtons = contractButtons;
    this.contractStatusActionButton = contractStatusActionButton;
    this.contractStatusInfoTextView = contractStatusInfoTextView;
    this.contractStatusInfoView = contractStatusInfoView;
    this.detailToolbar = detailToolbar;
    this.fab = fab;
    this.itemDetailContainer = itemDetailContainer;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGrainDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGrainDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the root gets layout parameters for it; attaching is done by
    // addView below so that inflate's return value stays the layout root.
    View root = inflater.inflate(R.layout.activity_grain_detail, parent, false);
    // attachToParent true with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGrainDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // app_bar, detail_toolbar, fab and item_detail_container are also looked up by
      // ActivityGrazingDetailBinding; a resource id name maps to one app-wide constant, so both
      // bindings search for the same integers in different layouts.
      id = R.id.app_bar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.contract_buttons;
      LinearLayout contractButtons = ViewBindings.findChildViewById(rootView, id);
      if (contractButtons == null) {
        break missingId;
      }

      id = R.id.contract_status_action_button;
      Button contractStatusActionButton = ViewBindings.findChildViewById(rootView, id);
      if (contractStatusActionButton == null) {
        break missingId;
      }

      id = R.id.contract_status_info_text_view;
      TextView contractStatusInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (contractStatusInfoTextView == null) {
        break missingId;
      }

      id = R.id.contract_status_info_view;
      LinearLayout contractStatusInfoView = ViewBindings.findChildViewById(rootView, id);
      if (contractStatusInfoView == null) {
        break missingId;
      }

      id = R.id.detail_toolbar;
      Toolbar detailToolbar = ViewBindings.findChildViewById(rootView, id);
      if (detailToolbar == null) {
        break missingId;
      }

      id = R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.item_detail_container;
      NestedScrollView itemDetailContainer = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailContainer == null) {
        break missingId;
      }

      // Reached only when all eight lookups are non-null; the root cast throws ClassCastException
      // if the layout's top element is not a CoordinatorLayout.
      return new ActivityGrainDetailBinding((CoordinatorLayout) rootView, appBar, contractButtons,
          contractStatusActionButton, contractStatusInfoTextView, contractStatusInfoView,
          detailToolbar, fab, itemDetailContainer);
    }
    // id still holds the value of the failing lookup, for example the
    // contract_status_info_text_view id if only that view is absent, and the message carries its
    // full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

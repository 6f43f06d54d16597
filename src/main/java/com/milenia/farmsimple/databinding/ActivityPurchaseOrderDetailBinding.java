/*
 * Gives typed, non-null access to the views of the purchase order detail layout: the app bar,
 * toolbar, floating action button, scrolling container, the info panel and the start, finish and
 * restart buttons. Callers can inflate the layout through either inflate method, or pass an
 * already inflated root to bind. Both paths end in bind, which resolves every view by id and
 * builds the object through the private constructor. Once built, the object only holds references,
 * so the views it exposes stay those of the root it was bound to.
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

public final class ActivityPurchaseOrderDetailBinding implements ViewBinding {
  /**
   * Kept private and handed out through getRoot; bind casts the root to this type, so the layout's
   * top element must be a CoordinatorLayout.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final Toolbar detailToolbar;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final NestedScrollView itemDetailContainer;

  @NonNull
  public final LinearLayout purchaseButtonsView;

  @NonNull
  public final Button purchaseFinishButton;

  @NonNull
  public final TextView purchaseInfoTextView;

  @NonNull
  public final LinearLayout purchaseInfoView;

  @NonNull
  public final LinearLayout purchaseOrderButtons;

  @NonNull
  public final Button purchaseRestartButton;

  @NonNull
  public final Button purchaseStartButton;

  /**
   * Private, so bind is the only place that creates an instance, and every reference stored here
   * has already been checked for null.
   */
  private ActivityPurchaseOrderDetailBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull Toolbar detailToolbar, @NonNull FloatingActionButton fab,
      @NonNull NestedScrollView itemDetailContainer, @NonNull LinearLayout purchaseButtonsView,
      @NonNull Button purchaseFinishButton, @NonNull TextView purchaseInfoTextView,
      @NonNull LinearLayout purchaseInfoView, @NonNull LinearLayout purchaseOrderButtons,
      @NonNull Button purchaseRestartButton, @NonNull Button purchaseStartButton) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.detailToolbar = detailToolbar;
    this.fab = fab;
    this.itemDetailContainer = itemDetailContainer;
    this.purchaseButtonsView = purchaseButtonsView;
    this.purchaseFinishButton = purchaseFinishButton;
    this.purchaseInfoTextView = purchaseInfoTextView;
    this.purchaseInfoView = purchaseInfoView;
    this.purchaseOrderButtons = purchaseOrderButtons;
    this.purchaseRestartButton = purchaseRestartButton;
    this.purchaseStartButton = purchaseStartButton;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout parameters from a container and is not
   * attached to anything.
   */
  @NonNull
  public static ActivityPurchaseOrderDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPurchaseOrderDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here lets the parent supply layout parameters while the attach step below
    // follows the caller's flag instead.
    View root = inflater.inflate(R.layout.activity_purchase_order_detail, parent, false);
    // With attachToParent true the parent must be non-null, since addView is called on it without
    // a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each of the eleven views in a fixed order, and the first one absent from the tree
   * stops the search, so the error names that id even if later ones are missing too. For example,
   * if only purchase_info_view and purchaseStartButton are absent, the exception names
   * purchase_info_view, because it is checked eighth and the start button last.
   */
  @NonNull
  public static ActivityPurchaseOrderDetailBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      // Assigning id before each lookup keeps it pointing at the view being searched for, which is
      // the id the error message reports after a break.
      id = R.id.app_bar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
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

      id = R.id.purchase_buttons_view;
      LinearLayout purchaseButtonsView = ViewBindings.findChildViewById(rootView, id);
      if (purchaseButtonsView == null) {
        break missingId;
      }

      id = R.id.purchaseFinishButton;
      Button purchaseFinishButton = ViewBindings.findChildViewById(rootView, id);
      if (purchaseFinishButton == null) {
        break missingId;
      }

      id = R.id.purchase_info_text_view;
      TextView purchaseInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (purchaseInfoTextView == null) {
        break missingId;
      }

      id = R.id.purchase_info_view;
      LinearLayout purchaseInfoView = ViewBindings.findChildViewById(rootView, id);
      if (purchaseInfoView == null) {
        break missingId;
      }

      id = R.id.purchase_order_buttons;
      LinearLayout purchaseOrderButtons = ViewBindings.findChildViewById(rootView, id);
      if (purchaseOrderButtons == null) {
        break missingId;
      }

      id = R.id.purchase_restart_button;
      Button purchaseRestartButton = ViewBindings.findChildViewById(rootView, id);
      if (purchaseRestartButton == null) {
        break missingId;
      }

      id = R.id.purchaseStartButton;
      Button purchaseStartButton = ViewBindings.findChildViewById(rootView, id);
      if (purchaseStartButton == null) {
        break missingId;
      }

      // Reached only when all lookups succeed; the cast throws ClassCastException if the root is
      // not a CoordinatorLayout.
      return new ActivityPurchaseOrderDetailBinding((CoordinatorLayout) rootView, appBar,
          detailToolbar, fab, itemDetailContainer, purchaseButtonsView, purchaseFinishButton,
          purchaseInfoTextView, purchaseInfoView, purchaseOrderButtons, purchaseRestartButton,
          purchaseStartButton);
    }
    // The integer id is turned into its resource name so the message shows a readable name rather
    // than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

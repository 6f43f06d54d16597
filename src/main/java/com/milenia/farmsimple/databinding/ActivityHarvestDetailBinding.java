/*
 * Binds the harvest detail layout to a holder of typed references to eleven views beneath a
 * CoordinatorLayout root. Both inflate overloads end in bind. bind looks up each view by id in the
 * same order as the fields. If every view is found, it builds the holder through the private
 * constructor; otherwise it throws, naming the first id it could not find. Callers place the
 * layout with getRoot and then read the public fields, which are final and set once.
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

public final class ActivityHarvestDetailBinding implements ViewBinding {
  /**
   * Exposed only through getRoot. bind casts the root to CoordinatorLayout, so a layout whose top
   * element is another type fails there with a ClassCastException.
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
  public final LinearLayout harvestButtons;

  @NonNull
  public final LinearLayout harvestButtonsView;

  @NonNull
  public final Button harvestFinishButton;

  @NonNull
  public final TextView harvestInfoTextView;

  @NonNull
  public final LinearLayout harvestInfoView;

  @NonNull
  public final Button harvestRestartButton;

  @NonNull
  public final Button harvestStartButton;

  @NonNull
  public final NestedScrollView itemDetailContainer;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null
   * before calling it.
   */
  private ActivityHarvestDetailBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull Toolbar detailToolbar, @NonNull FloatingActionButton fab,
      @NonNull LinearLayout harvestButtons, @NonNull LinearLayout harvestButtonsView,
      @NonNull Button harvestFinishButton, @NonNull TextView harvestInfoTextView,
      @NonNull LinearLayout harvestInfoView, @NonNull Button harvestRestartButton,
      @NonNull Button harvestStartButton, @NonNull NestedScrollView itemDetailContainer) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.detailToolbar = detailToolbar;
    this.fab = fab;
    this.harvestButtons = harvestButtons;
    this.harvestButtonsView = harvestButtonsView;
    this.harvestFinishButton = harvestFinishButton;
    this.harvestInfoTextView = harvestInfoTextView;
    this.harvestInfoView = harvestInfoView;
    this.harvestRestartButton = harvestRestartButton;
    this.harvestStartButton = harvestStartButton;
    this.itemDetailContainer = itemDetailContainer;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHarvestDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHarvestDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false even when attachToParent is true, because LayoutInflater would otherwise
    // return the parent rather than the layout root. The parent is still passed so the root gets
    // layout params suited to that container.
    View root = inflater.inflate(R.layout.activity_harvest_detail, parent, false);
    // With attachToParent true, the parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a view is missing, the exception is thrown with the root
    // already added to the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityHarvestDetailBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it for the error.
    int id;
    missingId: {
      id = R.id.app_bar;
      // findChildViewById searches the views beneath rootView, so an id carried only by the root
      // itself is not matched.
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.detail_toolbar;
      Toolbar detailToolbar = ViewBindings.findChildViewById(rootView, id);
      if (detailToolbar == null) {
        break missingId;
      }

      // If this lookup fails, id is left at R.id.fab and the message names the fab entry, even
      // though appBar and detailToolbar were both found.
      id = R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.harvest_buttons;
      LinearLayout harvestButtons = ViewBindings.findChildViewById(rootView, id);
      if (harvestButtons == null) {
        break missingId;
      }

      id = R.id.harvest_buttons_view;
      LinearLayout harvestButtonsView = ViewBindings.findChildViewById(rootView, id);
      if (harvestButtonsView == null) {
        break missingId;
      }

      id = R.id.harvestFinishButton;
      Button harvestFinishButton = ViewBindings.findChildViewById(rootView, id);
      if (harvestFinishButton == null) {
        break missingId;
      }

      id = R.id.harvest_info_text_view;
      TextView harvestInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (harvestInfoTextView == null) {
        break missingId;
      }

      id = R.id.harvest_info_view;
      LinearLayout harvestInfoView = ViewBindings.findChildViewById(rootView, id);
      if (harvestInfoView == null) {
        break missingId;
      }

      id = R.id.harvest_restart_button;
      Button harvestRestartButton = ViewBindings.findChildViewById(rootView, id);
      if (harvestRestartButton == null) {
        break missingId;
      }

      id = R.id.harvestStartButton;
      Button harvestStartButton = ViewBindings.findChildViewById(rootView, id);
      if (harvestStartButton == null) {
        break missingId;
      }

      id = R.id.item_detail_container;
      NestedScrollView itemDetailContainer = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailContainer == null) {
        break missingId;
      }

      // Reached only when all eleven lookups returned a view.
      return new ActivityHarvestDetailBinding((CoordinatorLayout) rootView, appBar, detailToolbar,
          fab, harvestButtons, harvestButtonsView, harvestFinishButton, harvestInfoTextView,
          harvestInfoView, harvestRestartButton, harvestStartButton, itemDetailContainer);
    }
    // Reached only through a break, since the block ends in a return. getResourceName turns the
    // numeric id into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so a caller that does not catch it fails at inflation with the missing id named
    // in the text.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

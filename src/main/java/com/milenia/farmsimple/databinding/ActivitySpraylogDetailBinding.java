/*
 * Binds the spray log detail screen's layout to typed fields. The inflate methods build the view
 * tree from the layout resource and pass its root to bind. bind looks up each required child by id
 * in a fixed order and passes the results to the private constructor, which stores them. Callers
 * then read the public final fields instead of searching the tree themselves. A binding exists
 * only when every listed view was found; otherwise bind throws an exception that names the first
 * id it could not find.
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

public final class ActivitySpraylogDetailBinding implements ViewBinding {
  /**
   * Private, and reached through getRoot; it is typed as CoordinatorLayout because bind casts the
   * passed view to that type.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Each public view field is final and set once by the constructor from bind's lookups, so it is
   * non-null and keeps the same view for the life of the binding.
   */
  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final Toolbar detailToolbar;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final NestedScrollView itemDetailContainer;

  @NonNull
  public final TextView spraylogApprovalInfoTextView;

  @NonNull
  public final LinearLayout spraylogApprovalView;

  @NonNull
  public final Button spraylogApproveToStartButton;

  @NonNull
  public final LinearLayout spraylogButtons;

  @NonNull
  public final LinearLayout spraylogButtonsView;

  @NonNull
  public final Button spraylogFinishButton;

  @NonNull
  public final Button spraylogHoldButton;

  @NonNull
  public final TextView spraylogInfoTextView;

  @NonNull
  public final LinearLayout spraylogInfoView;

  @NonNull
  public final Button spraylogRestartButton;

  @NonNull
  public final Button spraylogStartButton;

  /**
   * Private, so bind is the only way to build a binding; the arguments arrive in the same order as
   * bind's lookups.
   */
  private ActivitySpraylogDetailBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull Toolbar detailToolbar,
      @NonNull FloatingActionButton fab, @NonNull NestedScrollView itemDetailContainer,
      @NonNull TextView spraylogApprovalInfoTextView, @NonNull LinearLayout spraylogApprovalView,
      @NonNull Button spraylogApproveToStartButton, @NonNull LinearLayout spraylogButtons,
      @NonNull LinearLayout spraylogButtonsView, @NonNull Button spraylogFinishButton,
      @NonNull Button spraylogHoldButton, @NonNull TextView spraylogInfoTextView,
      @NonNull LinearLayout spraylogInfoView, @NonNull Button spraylogRestartButton,
      @NonNull Button spraylogStartButton) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.detailToolbar = detailToolbar;
    this.fab = fab;
    this.itemDetailContainer = itemDetailContainer;
    this.spraylogApprovalInfoTextView = spraylogApprovalInfoTextView;
    this.spraylogApprovalView = spraylogApprovalView;
    this.spraylogApproveToStartButton = spraylogApproveToStartButton;
    this.spraylogButtons = spraylogButtons;
    this.spraylogButtonsView = spraylogButtonsView;
    this.spraylogFinishButton = spraylogFinishButton;
    this.spraylogHoldButton = spraylogHoldButton;
    this.spraylogInfoTextView = spraylogInfoTextView;
    this.spraylogInfoView = spraylogInfoView;
    this.spraylogRestartButton = spraylogRestartButton;
    this.spraylogStartButton = spraylogStartButton;
  }

  /**
   * Returns the view given to bind, which is the top of the inflated tree and the view to place on
   * screen.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut with no parent and no attach, so the root gets no layout params from a container.
   */
  @NonNull
  public static ActivitySpraylogDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is always inflated with attach set to false, and when requested the root is added
   * here with addView instead; parent still lets the inflater build layout params for the root.
   * When attachToParent is true, parent must be non-null or addView throws NullPointerException.
   */
  @NonNull
  public static ActivitySpraylogDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_spraylog_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Lookups run after any addView, so if an id is missing the root has already been attached to
    // parent when bind throws.
    return bind(root);
  }

  /**
   * Views are checked in a fixed order, from app_bar first to spraylogStartButton last, and when
   * several are absent only the first in that order is reported. A root that is not a
   * CoordinatorLayout passes every lookup and then fails the cast with ClassCastException.
   */
  @NonNull
  public static ActivitySpraylogDetailBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id still set.
    int id;
    missingId: {
      // id is set before each lookup so that a break carries the id of the view just searched for;
      // setting it after the lookup would report the previous view's id.
      id = R.id.app_bar;
      // findChildViewById searches below rootView and returns null when no view matches, and that
      // null drives the break.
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

      id = R.id.spraylog_approval_info_text_view;
      TextView spraylogApprovalInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (spraylogApprovalInfoTextView == null) {
        break missingId;
      }

      id = R.id.spraylog_approval_view;
      LinearLayout spraylogApprovalView = ViewBindings.findChildViewById(rootView, id);
      if (spraylogApprovalView == null) {
        break missingId;
      }

      id = R.id.spraylog_approve_to_start_button;
      Button spraylogApproveToStartButton = ViewBindings.findChildViewById(rootView, id);
      if (spraylogApproveToStartButton == null) {
        break missingId;
      }

      id = R.id.spraylog_buttons;
      LinearLayout spraylogButtons = ViewBindings.findChildViewById(rootView, id);
      if (spraylogButtons == null) {
        break missingId;
      }

      id = R.id.spraylog_buttons_view;
      LinearLayout spraylogButtonsView = ViewBindings.findChildViewById(rootView, id);
      if (spraylogButtonsView == null) {
        break missingId;
      }

      id = R.id.spraylogFinishButton;
      Button spraylogFinishButton = ViewBindings.findChildViewById(rootView, id);
      if (spraylogFinishButton == null) {
        break missingId;
      }

      id = R.id.spraylogHoldButton;
      Button spraylogHoldButton = ViewBindings.findChildViewById(rootView, id);
      if (spraylogHoldButton == null) {
        break missingId;
      }

      id = R.id.spraylog_info_text_view;
      TextView spraylogInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (spraylogInfoTextView == null) {
        break missingId;
      }

      id = R.id.spraylog_info_view;
      LinearLayout spraylogInfoView = ViewBindings.findChildViewById(rootView, id);
      if (spraylogInfoView == null) {
        break missingId;
      }

      id = R.id.spraylog_restart_button;
      Button spraylogRestartButton = ViewBindings.findChildViewById(rootView, id);
      if (spraylogRestartButton == null) {
        break missingId;
      }

      id = R.id.spraylogStartButton;
      Button spraylogStartButton = ViewBindings.findChildViewById(rootView, id);
      if (spraylogStartButton == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded, so no constructor argument is null.
      return new ActivitySpraylogDetailBinding((CoordinatorLayout) rootView, appBar, detailToolbar,
          fab, itemDetailContainer, spraylogApprovalInfoTextView, spraylogApprovalView,
          spraylogApproveToStartButton, spraylogButtons, spraylogButtonsView, spraylogFinishButton,
          spraylogHoldButton, spraylogInfoTextView, spraylogInfoView, spraylogRestartButton,
          spraylogStartButton);
    }
    // getResourceName turns the int id into a readable package:type/name string for the message,
    // and throws Resources.NotFoundException if these resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // For example, if the fab view were absent from the inflated tree, the lookups for app_bar and
    // detail_toolbar would succeed, the block would break with id equal to R.id.fab, and the
    // message would end with that id's resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

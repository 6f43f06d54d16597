/*
 * Binds the job detail layout to twelve typed view references beneath a CoordinatorLayout root.
 * Callers inflate through either overload, and both end in bind. bind resolves each id beneath the
 * root, in the same order as the fields, and then either constructs the holder or throws, naming
 * the first id it did not find. The public fields are final, so a holder always points at views of
 * the single tree it was bound to.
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

public final class ActivityJobDetailBinding implements ViewBinding {
  /**
   * Returned by getRoot. It holds the same view passed to bind, cast to CoordinatorLayout.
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
  public final LinearLayout jobButtons;

  @NonNull
  public final LinearLayout jobButtonsView;

  @NonNull
  public final Button jobFinishButton;

  @NonNull
  public final Button jobHoldButton;

  @NonNull
  public final TextView jobInfoTextView;

  @NonNull
  public final LinearLayout jobInfoView;

  @NonNull
  public final Button jobRestartButton;

  @NonNull
  public final Button jobStartButton;

  /**
   * Private, so every holder comes from bind with all twelve views already checked for null.
   */
  private ActivityJobDetailBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull Toolbar detailToolbar, @NonNull FloatingActionButton fab,
      @NonNull NestedScrollView itemDetailContainer, @NonNull LinearLayout jobButtons,
      @NonNull LinearLayout jobButtonsView, @NonNull Button jobFinishButton,
      @NonNull Button jobHoldButton, @NonNull TextView jobInfoTextView,
      @NonNull LinearLayout jobInfoView, @NonNull Button jobRestartButton,
      @NonNull Button jobStartButton) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.detailToolbar = detailToolbar;
    this.fab = fab;
    this.itemDetailContainer = itemDetailContainer;
    this.jobButtons = jobButtons;
    this.jobButtonsView = jobButtonsView;
    this.jobFinishButton = jobFinishButton;
    this.jobHoldButton = jobHoldButton;
    this.jobInfoTextView = jobInfoTextView;
    this.jobInfoView = jobInfoView;
    this.jobRestartButton = jobRestartButton;
    this.jobStartButton = jobStartButton;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityJobDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with no attach leaves the root detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityJobDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false so the return value is the layout root. Attaching is left to the
    // addView that follows.
    View root = inflater.inflate(R.layout.activity_job_detail, parent, false);
    // A true flag with a null parent fails in addView with a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional attach, so a missing view throws with the root already inside
    // the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityJobDetailBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it for the error.
    int id;
    missingId: {
      id = R.id.app_bar;
      // findChildViewById looks only beneath rootView and casts the match to the declared type, so
      // a differently typed view under this id throws a ClassCastException.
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

      id = R.id.job_buttons;
      LinearLayout jobButtons = ViewBindings.findChildViewById(rootView, id);
      if (jobButtons == null) {
        break missingId;
      }

      id = R.id.job_buttons_view;
      LinearLayout jobButtonsView = ViewBindings.findChildViewById(rootView, id);
      if (jobButtonsView == null) {
        break missingId;
      }

      // Ids here are spelled as declared in the layout, mixing camelCase and snake_case; each R.id
      // constant must match exactly.
      id = R.id.jobFinishButton;
      Button jobFinishButton = ViewBindings.findChildViewById(rootView, id);
      if (jobFinishButton == null) {
        break missingId;
      }

      id = R.id.jobHoldButton;
      Button jobHoldButton = ViewBindings.findChildViewById(rootView, id);
      if (jobHoldButton == null) {
        break missingId;
      }

      id = R.id.job_info_text_view;
      TextView jobInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (jobInfoTextView == null) {
        break missingId;
      }

      id = R.id.job_info_view;
      LinearLayout jobInfoView = ViewBindings.findChildViewById(rootView, id);
      if (jobInfoView == null) {
        break missingId;
      }

      id = R.id.job_restart_button;
      Button jobRestartButton = ViewBindings.findChildViewById(rootView, id);
      if (jobRestartButton == null) {
        break missingId;
      }

      // This is the last lookup. If only this button is missing, the eleven earlier views are
      // found but dropped, and the exception names jobStartButton.
      id = R.id.jobStartButton;
      Button jobStartButton = ViewBindings.findChildViewById(rootView, id);
      if (jobStartButton == null) {
        break missingId;
      }

      // Reached only when every lookup found a view. The cast requires the layout's root to be a
      // CoordinatorLayout.
      return new ActivityJobDetailBinding((CoordinatorLayout) rootView, appBar, detailToolbar, fab,
          itemDetailContainer, jobButtons, jobButtonsView, jobFinishButton, jobHoldButton,
          jobInfoTextView, jobInfoView, jobRestartButton, jobStartButton);
    }
    // Only reachable through a break, with id still holding the failed lookup's value.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so an uncaught failure ends inflation with the missing id's name in the message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the toolbox meeting detail screen's layout to typed fields. The inflate methods build the
 * tree from the layout resource and pass its root to bind. bind looks up each required child by id
 * in order and passes the results to the private constructor, which stores them as public final
 * fields. Callers use these fields for the toolbar, the info panel and the start, finish and
 * restart buttons instead of searching the tree. If any lookup fails, bind throws and names the
 * first missing view, so no partial binding is created.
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

public final class ActivityToolboxMeetingDetailBinding implements ViewBinding {
  /**
   * Private and returned by getRoot; it is typed CoordinatorLayout because bind casts the passed
   * view to it.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Each public view field is final and set once from a successful lookup in bind, so it stays
   * non-null and tied to the same view.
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
  public final LinearLayout meetingButtonsView;

  @NonNull
  public final Button meetingFinishButton;

  @NonNull
  public final TextView meetingInfoTextView;

  @NonNull
  public final LinearLayout meetingInfoView;

  @NonNull
  public final Button meetingRestartButton;

  @NonNull
  public final Button meetingStartButton;

  @NonNull
  public final LinearLayout toolboxMeetingButtons;

  /**
   * Private, so instances come only from bind, with arguments in bind's lookup order.
   */
  private ActivityToolboxMeetingDetailBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull Toolbar detailToolbar,
      @NonNull FloatingActionButton fab, @NonNull NestedScrollView itemDetailContainer,
      @NonNull LinearLayout meetingButtonsView, @NonNull Button meetingFinishButton,
      @NonNull TextView meetingInfoTextView, @NonNull LinearLayout meetingInfoView,
      @NonNull Button meetingRestartButton, @NonNull Button meetingStartButton,
      @NonNull LinearLayout toolboxMeetingButtons) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.detailToolbar = detailToolbar;
    this.fab = fab;
    this.itemDetailContainer = itemDetailContainer;
    this.meetingButtonsView = meetingButtonsView;
    this.meetingFinishButton = meetingFinishButton;
    this.meetingInfoTextView = meetingInfoTextView;
    this.meetingInfoView = meetingInfoView;
    this.meetingRestartButton = meetingRestartButton;
    this.meetingStartButton = meetingStartButton;
    this.toolboxMeetingButtons = toolboxMeetingButtons;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attach, so the root receives no layout params from a container.
   */
  @NonNull
  public static ActivityToolboxMeetingDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is always told not to attach, and the root is attached by addView only when
   * attachToParent is true; parent must then be non-null or addView throws NullPointerException.
   */
  @NonNull
  public static ActivityToolboxMeetingDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_toolbox_meeting_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing view throws with the root already added to parent.
    return bind(root);
  }

  /**
   * Lookups run from app_bar to toolbox_meeting_buttons, and only the first missing view is
   * reported. A root that is not a CoordinatorLayout passes the lookups and then fails the cast
   * with ClassCastException.
   */
  @NonNull
  public static ActivityToolboxMeetingDetailBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id still set.
    int id;
    missingId: {
      // Setting id before each lookup lets the break carry the id of the view that was just
      // searched for.
      id = R.id.app_bar;
      // findChildViewById returns null when no view below rootView has the id, which triggers the
      // break.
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

      id = R.id.meeting_buttons_view;
      LinearLayout meetingButtonsView = ViewBindings.findChildViewById(rootView, id);
      if (meetingButtonsView == null) {
        break missingId;
      }

      id = R.id.meetingFinishButton;
      Button meetingFinishButton = ViewBindings.findChildViewById(rootView, id);
      if (meetingFinishButton == null) {
        break missingId;
      }

      id = R.id.meeting_info_text_view;
      TextView meetingInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (meetingInfoTextView == null) {
        break missingId;
      }

      id = R.id.meeting_info_view;
      LinearLayout meetingInfoView = ViewBindings.findChildViewById(rootView, id);
      if (meetingInfoView == null) {
        break missingId;
      }

      id = R.id.meeting_restart_button;
      Button meetingRestartButton = ViewBindings.findChildViewById(rootView, id);
      if (meetingRestartButton == null) {
        break missingId;
      }

      id = R.id.meetingStartButton;
      Button meetingStartButton = ViewBindings.findChildViewById(rootView, id);
      if (meetingStartButton == null) {
        break missingId;
      }

      id = R.id.toolbox_meeting_buttons;
      LinearLayout toolboxMeetingButtons = ViewBindings.findChildViewById(rootView, id);
      if (toolboxMeetingButtons == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded, so the constructor receives no nulls.
      return new ActivityToolboxMeetingDetailBinding((CoordinatorLayout) rootView, appBar,
          detailToolbar, fab, itemDetailContainer, meetingButtonsView, meetingFinishButton,
          meetingInfoTextView, meetingInfoView, meetingRestartButton, meetingStartButton,
          toolboxMeetingButtons);
    }
    // getResourceName gives a readable package:type/name string for the int id, and throws
    // Resources.NotFoundException if these resources do not define it.
    String missingId = rootView.getResources().getResourceName(id);
    // For example, if meeting_info_view were absent, the lookups before it would succeed, the
    // block would break with id equal to R.id.meeting_info_view, and the message would end with
    // that resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

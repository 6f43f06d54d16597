/*
 * Binds the grazing detail layout, rooted in a CoordinatorLayout, to eleven typed child views: an
 * app bar, a toolbar, a floating action button, a scrolling detail container, three LinearLayout
 * containers, an info TextView and three Buttons. The inflate methods and bind follow the same
 * path as the grain detail binding: inflate without attaching, attach if asked, then look up each
 * id in order. The first absent id ends binding with a NullPointerException naming it, so a
 * returned binding never holds a null field.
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

public final class ActivityGrazingDetailBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final Toolbar detailToolbar;

  @NonNull
  public final FloatingActionButton fab;

  /**
   * grazing_buttons and grazing_buttons_view are distinct ids for two LinearLayout fields whose
   * names differ only by a suffix, so a layout change must target the intended one.
   */
  @NonNull
  public final LinearLayout grazingButtons;

  @NonNull
  public final LinearLayout grazingButtonsView;

  @NonNull
  public final Button grazingFinishButton;

  @NonNull
  public final TextView grazingInfoTextView;

  @NonNull
  public final LinearLayout grazingInfoView;

  @NonNull
  public final Button grazingRestartButton;

  @NonNull
  public final Button grazingStartButton;

  @NonNull
  public final NestedScrollView itemDetailContainer;

  /**
   * Parameters follow field order; three are Button and three LinearLayout, so bind must pass its
   * locals in exactly this order, as a swap among same-typed ones still compiles.
   */
  private ActivityGrazingDetailBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull Toolbar detailToolbar,
      @NonNull FloatingActionButton fab, @NonNull LinearLayout grazingButtons,
      @NonNull LinearLayout grazingButtonsView, @NonNull Button grazingFinishButton,
      @NonNull TextView grazingInfoTextView, @NonNull LinearLayout grazingInfoView,
      @NonNull Button grazingRestartButton, @NonNull Button grazingStartButton,
      @NonNull NestedScrollView itemDetailContainer) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.detailToolbar = detailToolbar;
    this.fab = fab;
    this.grazingButtons = grazingButtons;
    this.grazingButtonsView = grazingButtonsView;
    this.grazingFinishButton = grazingFinishButton;
    this.grazingInfoTextView = grazingInfoTextView;
    this.grazingInfoView = grazingInfoView;
    this.grazingRestartButton = grazingRestartButton;
    this.grazingStartButton = grazingStartButton;
    this.itemDetailContainer = itemDetailContainer;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGrazingDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGrazingDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout parameters only; attachment, if requested, happens below so the
    // returned binding's root is the inflated layout rather than the parent.
    View root = inflater.inflate(R.layout.activity_grazing_detail, parent, false);
    // Needs a non-null parent when true; addView on null throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGrazingDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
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

      id = R.id.grazing_buttons;
      LinearLayout grazingButtons = ViewBindings.findChildViewById(rootView, id);
      if (grazingButtons == null) {
        break missingId;
      }

      id = R.id.grazing_buttons_view;
      LinearLayout grazingButtonsView = ViewBindings.findChildViewById(rootView, id);
      if (grazingButtonsView == null) {
        break missingId;
      }

      // This id and R.id.grazingStartButton are spelled in camelCase unlike the other ids; the
      // lookup matches the id exactly as declared, so renaming it in the layout leaves this line
      // referring to a constant that no longer exists.
      id = R.id.grazingFinishButton;
      Button grazingFinishButton = ViewBindings.findChildViewById(rootView, id);
      if (grazingFinishButton == null) {
        break missingId;
      }

      id = R.id.grazing_info_text_view;
      TextView grazingInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (grazingInfoTextView == null) {
        break missingId;
      }

      id = R.id.grazing_info_view;
      LinearLayout grazingInfoView = ViewBindings.findChildViewById(rootView, id);
      if (grazingInfoView == null) {
        break missingId;
      }

      // Restart is looked up before the start button, so when both are missing the error names
      // grazing_restart_button first.
      id = R.id.grazing_restart_button;
      Button grazingRestartButton = ViewBindings.findChildViewById(rootView, id);
      if (grazingRestartButton == null) {
        break missingId;
      }

      id = R.id.grazingStartButton;
      Button grazingStartButton = ViewBindings.findChildViewById(rootView, id);
      if (grazingStartButton == null) {
        break missingId;
      }

      id = R.id.item_detail_container;
      NestedScrollView itemDetailContainer = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailContainer == null) {
        break missingId;
      }

      // All eleven lookups succeeded; the cast requires the root to be a CoordinatorLayout.
      return new ActivityGrazingDetailBinding((CoordinatorLayout) rootView, appBar, detailToolbar,
          fab, grazingButtons, grazingButtonsView, grazingFinishButton, grazingInfoTextView,
          grazingInfoView, grazingRestartButton, grazingStartButton, itemDetailContainer);
    }
    // id holds the failing lookup's id; if both grazing_info_view and item_detail_container are
    // absent, only grazing_info_view is named since it is searched first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

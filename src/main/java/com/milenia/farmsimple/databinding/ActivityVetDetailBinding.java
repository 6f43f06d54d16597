/*
 * Gives typed, non-null access to the views of the R.layout.activity_vet_detail layout under a
 * CoordinatorLayout root. inflate builds the tree and hands the root to bind. bind looks up eleven
 * ids in order, stops at the first one not found and throws with its name. Only when all eleven
 * resolve does it cast the root and call the private constructor, whose arguments become the
 * public fields. getRoot then returns that same root.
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

/**
 * Constructed only through bind, so every public field is non-null for the life of the instance.
 */
public final class ActivityVetDetailBinding implements ViewBinding {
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
  public final LinearLayout vetButtons;

  @NonNull
  public final LinearLayout vetButtonsView;

  @NonNull
  public final Button vetFinishButton;

  @NonNull
  public final TextView vetInfoTextView;

  @NonNull
  public final LinearLayout vetInfoView;

  @NonNull
  public final Button vetRestartButton;

  @NonNull
  public final Button vetStartButton;

  /**
   * Three Button parameters and three LinearLayout parameters are positional. The order here must
   * match bind's call, or a swap would compile and bind fields to the wrong views.
   */
  private ActivityVetDetailBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull Toolbar detailToolbar, @NonNull FloatingActionButton fab,
      @NonNull NestedScrollView itemDetailContainer, @NonNull LinearLayout vetButtons,
      @NonNull LinearLayout vetButtonsView, @NonNull Button vetFinishButton,
      @NonNull TextView vetInfoTextView, @NonNull LinearLayout vetInfoView,
      @NonNull Button vetRestartButton, @NonNull Button vetStartButton) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.detailToolbar = detailToolbar;
    this.fab = fab;
    this.itemDetailContainer = itemDetailContainer;
    this.vetButtons = vetButtons;
    this.vetButtonsView = vetButtonsView;
    this.vetFinishButton = vetFinishButton;
    this.vetInfoTextView = vetInfoTextView;
    this.vetInfoView = vetInfoView;
    this.vetRestartButton = vetRestartButton;
    this.vetStartButton = vetStartButton;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVetDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, giving a detached root with no parent-derived layout
    // parameters.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attach set to false so bind always receives the layout's own root. The manual
   * addView then needs parent to be non-null whenever attachToParent is true.
   */
  @NonNull
  public static ActivityVetDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_vet_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVetDetailBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first missing one leaves the block
    // with its id so the error can name it.
    int id;
    missingId: {
      // Ids mix naming styles, such as vetFinishButton beside vet_info_text_view, and each is
      // matched exactly as its constant is spelled. Each result is cast to the local's type, so a
      // view of another class under an id throws ClassCastException instead of reaching the
      // missing-view error.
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

      // R.id.fab is also looked up by ActivityUsersBinding. The search is confined to views under
      // this rootView, so only this layout's fab is found.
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

      id = R.id.vet_buttons;
      LinearLayout vetButtons = ViewBindings.findChildViewById(rootView, id);
      if (vetButtons == null) {
        break missingId;
      }

      id = R.id.vet_buttons_view;
      LinearLayout vetButtonsView = ViewBindings.findChildViewById(rootView, id);
      if (vetButtonsView == null) {
        break missingId;
      }

      id = R.id.vetFinishButton;
      Button vetFinishButton = ViewBindings.findChildViewById(rootView, id);
      if (vetFinishButton == null) {
        break missingId;
      }

      id = R.id.vet_info_text_view;
      TextView vetInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (vetInfoTextView == null) {
        break missingId;
      }

      id = R.id.vet_info_view;
      LinearLayout vetInfoView = ViewBindings.findChildViewById(rootView, id);
      if (vetInfoView == null) {
        break missingId;
      }

      id = R.id.vet_restart_button;
      Button vetRestartButton = ViewBindings.findChildViewById(rootView, id);
      if (vetRestartButton == null) {
        break missingId;
      }

      id = R.id.vetStartButton;
      Button vetStartButton = ViewBindings.findChildViewById(rootView, id);
      if (vetStartButton == null) {
        break missingId;
      }

      // Reached only after all eleven lookups return non-null views.
      return new ActivityVetDetailBinding((CoordinatorLayout) rootView, appBar, detailToolbar, fab,
          itemDetailContainer, vetButtons, vetButtonsView, vetFinishButton, vetInfoTextView,
          vetInfoView, vetRestartButton, vetStartButton);
    }
    // For example, if vet_buttons is missing, the four earlier lookups succeed, id keeps
    // R.id.vet_buttons, and the message carries its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

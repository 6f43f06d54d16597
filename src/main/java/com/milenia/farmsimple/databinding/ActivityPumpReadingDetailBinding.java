/*
 * Gives typed access to the app bar, toolbar and scrolling container of the
 * activity_pump_reading_detail layout. The inflate overloads inflate the layout, optionally add it
 * to a parent, and pass the root to bind. bind needs all three IDs to be present under a
 * CoordinatorLayout root and throws otherwise.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;
import com.google.android.material.appbar.AppBarLayout;

/**
 * Instances hold only the root and three child views, each final and set once by bind through the
 * private constructor.
 */
public final class ActivityPumpReadingDetailBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final Toolbar detailToolbar;

  @NonNull
  public final NestedScrollView itemDetailContainer;

  private ActivityPumpReadingDetailBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull Toolbar detailToolbar,
      @NonNull NestedScrollView itemDetailContainer) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.detailToolbar = detailToolbar;
    this.itemDetailContainer = itemDetailContainer;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPumpReadingDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPumpReadingDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root itself, so bind gets the layout root rather than the
    // parent. Attachment happens in the next step.
    View root = inflater.inflate(R.layout.activity_pump_reading_detail, parent, false);
    // A true attachToParent with a null parent fails here, because addView is called on parent
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPumpReadingDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed check breaks out with id still set to the ID that was not found, skipping the
    // return at the end of the block.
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

      id = R.id.item_detail_container;
      NestedScrollView itemDetailContainer = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailContainer == null) {
        break missingId;
      }

      // Requires the layout root to be a CoordinatorLayout; any other root type throws a
      // ClassCastException here even when all three children were found.
      return new ActivityPumpReadingDetailBinding((CoordinatorLayout) rootView, appBar,
          detailToolbar, itemDetailContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // If detail_toolbar is missing, app_bar is found first, id stays at R.id.detail_toolbar, and
    // item_detail_container is never looked up.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

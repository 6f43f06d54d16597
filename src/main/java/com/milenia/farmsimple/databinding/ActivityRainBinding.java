/*
 * Binds the rain list screen's layout to typed fields for a floating action button, a RecyclerView
 * of rain items, a tab bar and the view that holds it. Both inflate methods lead into bind, which
 * resolves the four views by id under the given root and stores them, together with the root, in a
 * new instance.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

public final class ActivityRainBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final RecyclerView rainItemList;

  @NonNull
  public final TabLayout rainTabLayout;

  @NonNull
  public final LinearLayout rainTabView;

  private ActivityRainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FloatingActionButton fab, @NonNull RecyclerView rainItemList,
      @NonNull TabLayout rainTabLayout, @NonNull LinearLayout rainTabView) {
    this.rootView = rootView;
    this.fab = fab;
    this.rainItemList = rainItemList;
    this.rainTabLayout = rainTabLayout;
    this.rainTabView = rainTabView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout parameters here. Attaching happens below and
    // only if the flag asks for it, in which case a non-null parent is required.
    View root = inflater.inflate(R.layout.activity_rain, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks for fab, rainItemList, rainTabLayout and rain_tab_view in that order, and a missing one
   * stops the search and is named in the exception. Success also requires the root to be a
   * CoordinatorLayout, because the constructor call below casts it.
   */
  @NonNull
  public static ActivityRainBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.rainItemList;
      RecyclerView rainItemList = ViewBindings.findChildViewById(rootView, id);
      if (rainItemList == null) {
        break missingId;
      }

      id = R.id.rainTabLayout;
      TabLayout rainTabLayout = ViewBindings.findChildViewById(rootView, id);
      if (rainTabLayout == null) {
        break missingId;
      }

      id = R.id.rain_tab_view;
      LinearLayout rainTabView = ViewBindings.findChildViewById(rootView, id);
      if (rainTabView == null) {
        break missingId;
      }

      return new ActivityRainBinding((CoordinatorLayout) rootView, fab, rainItemList, rainTabLayout,
          rainTabView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

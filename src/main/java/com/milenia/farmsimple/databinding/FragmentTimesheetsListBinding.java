/*
 * Holds typed references to the views of the timesheets-list layout. Its root is a LinearLayout
 * containing a Button, an ImageView, two TextViews, a TabLayout, a RecyclerView and several
 * LinearLayout sections. inflate builds the tree from R.layout.fragment_timesheets_list and passes
 * it to bind, which looks up ten children by ID and constructs the binding only when all are
 * found. The container field is not looked up: bind sets it to the root itself, so container and
 * getRoot return the same object.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;
import com.google.android.material.tabs.TabLayout;

/**
 * All eleven public fields are final and, for an instance returned by bind, non-null.
 */
public final class FragmentTimesheetsListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button changeUserButton;

  /**
   * The same LinearLayout as rootView, so changes made through container are changes to the root.
   */
  @NonNull
  public final LinearLayout container;

  @NonNull
  public final LinearLayout currentUserVew;

  @NonNull
  public final RecyclerView timesheetDaysList;

  @NonNull
  public final LinearLayout timesheetView;

  @NonNull
  public final LinearLayout timesheetsProgress;

  @NonNull
  public final TabLayout timesheetsTabLayout;

  @NonNull
  public final LinearLayout timesheetsTabView;

  @NonNull
  public final ImageView userImage;

  @NonNull
  public final TextView userName;

  @NonNull
  public final TextView userPermissions;

  private FragmentTimesheetsListBinding(@NonNull LinearLayout rootView,
      @NonNull Button changeUserButton, @NonNull LinearLayout container,
      @NonNull LinearLayout currentUserVew, @NonNull RecyclerView timesheetDaysList,
      @NonNull LinearLayout timesheetView, @NonNull LinearLayout timesheetsProgress,
      @NonNull TabLayout timesheetsTabLayout, @NonNull LinearLayout timesheetsTabView,
      @NonNull ImageView userImage, @NonNull TextView userName,
      @NonNull TextView userPermissions) {
    // Assigns fields in parameter order. The parameters after rootView must stay in step with the
    // argument list in bind, because several share the LinearLayout type and a swapped pair would
    // still compile.
    this.rootView = rootView;
    this.changeUserButton = changeUserButton;
    this.container = container;
    this.currentUserVew = currentUserVew;
    this.timesheetDaysList = timesheetDaysList;
    this.timesheetView = timesheetView;
    this.timesheetsProgress = timesheetsProgress;
    this.timesheetsTabLayout = timesheetsTabLayout;
    this.timesheetsTabView = timesheetsTabView;
    this.userImage = userImage;
    this.userName = userName;
    this.userPermissions = userPermissions;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the root given to bind, which is also the object held in container.
    return rootView;
  }

  @NonNull
  public static FragmentTimesheetsListBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the root's layout parameters are not resolved
    // against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTimesheetsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false for attachment because inflate with true would return the parent, not the
    // inflated root that bind expects.
    View root = inflater.inflate(R.layout.fragment_timesheets_list, parent, false);
    // parent must be non-null when attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTimesheetsListBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.change_user_button;
      Button changeUserButton = ViewBindings.findChildViewById(rootView, id);
      if (changeUserButton == null) {
        break missingId;
      }

      // No lookup happens here, so id still holds R.id.change_user_button. If the root is not a
      // LinearLayout, the cast throws ClassCastException before any later child is checked.
      LinearLayout container = (LinearLayout) rootView;

      id = R.id.current_user_vew;
      LinearLayout currentUserVew = ViewBindings.findChildViewById(rootView, id);
      if (currentUserVew == null) {
        break missingId;
      }

      id = R.id.timesheetDaysList;
      RecyclerView timesheetDaysList = ViewBindings.findChildViewById(rootView, id);
      if (timesheetDaysList == null) {
        break missingId;
      }

      id = R.id.timesheet_view;
      LinearLayout timesheetView = ViewBindings.findChildViewById(rootView, id);
      if (timesheetView == null) {
        break missingId;
      }

      id = R.id.timesheets_progress;
      LinearLayout timesheetsProgress = ViewBindings.findChildViewById(rootView, id);
      if (timesheetsProgress == null) {
        break missingId;
      }

      id = R.id.timesheetsTabLayout;
      TabLayout timesheetsTabLayout = ViewBindings.findChildViewById(rootView, id);
      if (timesheetsTabLayout == null) {
        break missingId;
      }

      id = R.id.timesheets_tab_view;
      LinearLayout timesheetsTabView = ViewBindings.findChildViewById(rootView, id);
      if (timesheetsTabView == null) {
        break missingId;
      }

      id = R.id.user_image;
      ImageView userImage = ViewBindings.findChildViewById(rootView, id);
      if (userImage == null) {
        break missingId;
      }

      id = R.id.user_name;
      TextView userName = ViewBindings.findChildViewById(rootView, id);
      if (userName == null) {
        break missingId;
      }

      id = R.id.user_permissions;
      TextView userPermissions = ViewBindings.findChildViewById(rootView, id);
      if (userPermissions == null) {
        break missingId;
      }

      // rootView is cast again for the root field, producing the same object already stored in
      // container.
      return new FragmentTimesheetsListBinding((LinearLayout) rootView, changeUserButton, container,
          currentUserVew, timesheetDaysList, timesheetView, timesheetsProgress, timesheetsTabLayout,
          timesheetsTabView, userImage, userName, userPermissions);
    }
    // Example: if every view through user_image exists but user_name does not, the user_name check
    // breaks out and the message names user_name. user_permissions is then never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds typed references to the views of the activity_new_workday_detail layout, so callers reach
 * them without repeated lookups. Either inflate overload inflates the layout and passes its root
 * to bind, which finds each required view by ID in a fixed order and hands them all to the private
 * constructor. bind can also be called directly on a root that was inflated elsewhere. Every
 * reference is final and set once, so a binding only describes the view tree it was built from and
 * must be rebuilt if the layout is inflated again.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;
import com.milenia.farmsimple.general.FsMapView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Implements ViewBinding, so code that knows only that interface can still get the layout's root
 * through getRoot.
 */
public final class ActivityNewWorkdayDetailBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, typed as the CoordinatorLayout that bind cast
   * the root to.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final TextView noWorkEntriesTextView;

  @NonNull
  public final TextView submissionDateTextView;

  /**
   * Declared as the project's FsMapView type, so the view with ID submission_map_view must be that
   * class; otherwise the assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final FsMapView submissionMapView;

  @NonNull
  public final TextView totalHoursTextView;

  @NonNull
  public final ImageView userImage;

  @NonNull
  public final TextView userName;

  @NonNull
  public final TextView userPermissions;

  @NonNull
  public final LinearLayout userView;

  @NonNull
  public final RecyclerView workDetailsItemList;

  @NonNull
  public final TextView workdayDate;

  @NonNull
  public final EditText workdayNotes;

  @NonNull
  public final TextView workdayStatus;

  @NonNull
  public final TextView workdayStatusIndicator;

  @NonNull
  public final LinearLayout workdaySubmissionDetails;

  /**
   * Private, so bind is the only way to build an instance, and each field is known to hold a view
   * that was actually found.
   */
  private ActivityNewWorkdayDetailBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FloatingActionButton fab, @NonNull TextView noWorkEntriesTextView,
      @NonNull TextView submissionDateTextView, @NonNull FsMapView submissionMapView,
      @NonNull TextView totalHoursTextView, @NonNull ImageView userImage,
      @NonNull TextView userName, @NonNull TextView userPermissions, @NonNull LinearLayout userView,
      @NonNull RecyclerView workDetailsItemList, @NonNull TextView workdayDate,
      @NonNull EditText workdayNotes, @NonNull TextView workdayStatus,
      @NonNull TextView workdayStatusIndicator, @NonNull LinearLayout workdaySubmissionDetails) {
    this.rootView = rootView;
    this.fab = fab;
    this.noWorkEntriesTextView = noWorkEntriesTextView;
    this.submissionDateTextView = submissionDateTextView;
    this.submissionMapView = submissionMapView;
    this.totalHoursTextView = totalHoursTextView;
    this.userImage = userImage;
    this.userName = userName;
    this.userPermissions = userPermissions;
    this.userView = userView;
    this.workDetailsItemList = workDetailsItemList;
    this.workdayDate = workdayDate;
    this.workdayNotes = workdayNotes;
    this.workdayStatus = workdayStatus;
    this.workdayStatusIndicator = workdayStatusIndicator;
    this.workdaySubmissionDetails = workdaySubmissionDetails;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent and no attachment, so the root gets no layout parameters from a container and
   * is left unattached.
   */
  @NonNull
  public static ActivityNewWorkdayDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNewWorkdayDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false and attaches by hand below. The parent is used only to give the root its
    // layout parameters, and bind receives the layout's root rather than the parent that inflating
    // with true would return.
    View root = inflater.inflate(R.layout.activity_new_workday_detail, parent, false);
    // A true attachToParent requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNewWorkdayDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets any failed lookup jump straight to the error code after it while id
    // still holds the ID being looked up. Success leaves the block only through the return at its
    // end.
    missingId: {
      id = R.id.fab;
      // Lookups run in this order and stop at the first miss. A layout lacking both fab and
      // workday_notes therefore reports only the fab ID.
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.no_work_entries_text_view;
      TextView noWorkEntriesTextView = ViewBindings.findChildViewById(rootView, id);
      if (noWorkEntriesTextView == null) {
        break missingId;
      }

      id = R.id.submission_date_text_view;
      TextView submissionDateTextView = ViewBindings.findChildViewById(rootView, id);
      if (submissionDateTextView == null) {
        break missingId;
      }

      id = R.id.submission_map_view;
      FsMapView submissionMapView = ViewBindings.findChildViewById(rootView, id);
      if (submissionMapView == null) {
        break missingId;
      }

      id = R.id.total_hours_text_view;
      TextView totalHoursTextView = ViewBindings.findChildViewById(rootView, id);
      if (totalHoursTextView == null) {
        break missingId;
      }

      id = R.id.userImage;
      ImageView userImage = ViewBindings.findChildViewById(rootView, id);
      if (userImage == null) {
        break missingId;
      }

      id = R.id.userName;
      TextView userName = ViewBindings.findChildViewById(rootView, id);
      if (userName == null) {
        break missingId;
      }

      id = R.id.userPermissions;
      TextView userPermissions = ViewBindings.findChildViewById(rootView, id);
      if (userPermissions == null) {
        break missingId;
      }

      id = R.id.user_view;
      LinearLayout userView = ViewBindings.findChildViewById(rootView, id);
      if (userView == null) {
        break missingId;
      }

      id = R.id.work_details_item_list;
      RecyclerView workDetailsItemList = ViewBindings.findChildViewById(rootView, id);
      if (workDetailsItemList == null) {
        break missingId;
      }

      id = R.id.workday_date;
      TextView workdayDate = ViewBindings.findChildViewById(rootView, id);
      if (workdayDate == null) {
        break missingId;
      }

      id = R.id.workday_notes;
      EditText workdayNotes = ViewBindings.findChildViewById(rootView, id);
      if (workdayNotes == null) {
        break missingId;
      }

      id = R.id.workday_status;
      TextView workdayStatus = ViewBindings.findChildViewById(rootView, id);
      if (workdayStatus == null) {
        break missingId;
      }

      id = R.id.workday_status_indicator;
      TextView workdayStatusIndicator = ViewBindings.findChildViewById(rootView, id);
      if (workdayStatusIndicator == null) {
        break missingId;
      }

      id = R.id.workday_submission_details;
      LinearLayout workdaySubmissionDetails = ViewBindings.findChildViewById(rootView, id);
      if (workdaySubmissionDetails == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups succeeded. The cast still throws a
      // ClassCastException if rootView is not a CoordinatorLayout, even when every child was
      // found.
      return new ActivityNewWorkdayDetailBinding((CoordinatorLayout) rootView, fab,
          noWorkEntriesTextView, submissionDateTextView, submissionMapView, totalHoursTextView,
          userImage, userName, userPermissions, userView, workDetailsItemList, workdayDate,
          workdayNotes, workdayStatus, workdayStatusIndicator, workdaySubmissionDetails);
    }
    // Turns the integer ID into its full resource name, such as "com.milenia.farmsimple:id/fab",
    // so the message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    // For example, if the lookups up to workday_date fail there, id still equals
    // R.id.workday_date, and the message ends with that resource's name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

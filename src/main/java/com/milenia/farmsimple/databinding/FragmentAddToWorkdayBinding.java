/*
 * Binds the workday layout's two entry buttons. inflate builds R.layout.fragment_add_to_workday
 * and passes it to bind. bind finds the break-entry and work-entry buttons by ID and returns a
 * binding holding them and the LinearLayout root. If either is missing, it throws a
 * NullPointerException naming the first one absent.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentAddToWorkdayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button newBreakEntryButton;

  @NonNull
  public final Button newWorkEntryButton;

  private FragmentAddToWorkdayBinding(@NonNull LinearLayout rootView,
      @NonNull Button newBreakEntryButton, @NonNull Button newWorkEntryButton) {
    this.rootView = rootView;
    this.newBreakEntryButton = newBreakEntryButton;
    this.newWorkEntryButton = newWorkEntryButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAddToWorkdayBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root is returned detached, for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAddToWorkdayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only; attaching is done by addView and needs a non-null parent
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_add_to_workday, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAddToWorkdayBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    missingId: {
      // The break button is checked first, so if both buttons are missing, only
      // new_break_entry_button is reported.
      id = R.id.new_break_entry_button;
      Button newBreakEntryButton = ViewBindings.findChildViewById(rootView, id);
      if (newBreakEntryButton == null) {
        break missingId;
      }

      id = R.id.new_work_entry_button;
      Button newWorkEntryButton = ViewBindings.findChildViewById(rootView, id);
      if (newWorkEntryButton == null) {
        break missingId;
      }

      // The cast to LinearLayout throws ClassCastException if the layout root is of another type.
      return new FragmentAddToWorkdayBinding((LinearLayout) rootView, newBreakEntryButton,
          newWorkEntryButton);
    }
    // getResourceName gives the full resource name of the failed ID, or throws
    // Resources.NotFoundException if the ID is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

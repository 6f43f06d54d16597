/*
 * Gives typed access to the four views of the activity_nozzle_detail layout: two text views and
 * two edit fields. Both inflate overloads end in bind, which looks each view up by ID and builds
 * the binding only if all four are found; otherwise it throws a NullPointerException naming the
 * first missing one.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/**
 * Holds no state beyond the root and its four child views, all fixed when bind builds the
 * instance.
 */
public final class ActivityNozzleDetailBinding implements ViewBinding {
  /**
   * Typed as ConstraintLayout because bind casts the layout root to that class before storing it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView dropletSizeTextView;

  @NonNull
  public final EditText nozzleNameEditText;

  @NonNull
  public final EditText operatingPressureEditText;

  @NonNull
  public final TextView operatingPressureUnitsTextView;

  /**
   * Private, so every instance comes from bind with all four views already found.
   */
  private ActivityNozzleDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView dropletSizeTextView, @NonNull EditText nozzleNameEditText,
      @NonNull EditText operatingPressureEditText,
      @NonNull TextView operatingPressureUnitsTextView) {
    this.rootView = rootView;
    this.dropletSizeTextView = dropletSizeTextView;
    this.nozzleNameEditText = nozzleNameEditText;
    this.operatingPressureEditText = operatingPressureEditText;
    this.operatingPressureUnitsTextView = operatingPressureUnitsTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNozzleDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNozzleDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done by hand below instead of by the inflater, so the returned view is the
    // layout root that bind expects, not the parent.
    View root = inflater.inflate(R.layout.activity_nozzle_detail, parent, false);
    // Needs a non-null parent whenever attachToParent is true, since addView is called on it
    // without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNozzleDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this block with id set to that view's ID, which the code
    // after the block turns into the error message.
    missingId: {
      id = R.id.droplet_size_text_view;
      TextView dropletSizeTextView = ViewBindings.findChildViewById(rootView, id);
      if (dropletSizeTextView == null) {
        break missingId;
      }

      id = R.id.nozzle_name_edit_text;
      EditText nozzleNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (nozzleNameEditText == null) {
        break missingId;
      }

      id = R.id.operating_pressure_edit_text;
      EditText operatingPressureEditText = ViewBindings.findChildViewById(rootView, id);
      if (operatingPressureEditText == null) {
        break missingId;
      }

      id = R.id.operating_pressure_units_text_view;
      TextView operatingPressureUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (operatingPressureUnitsTextView == null) {
        break missingId;
      }

      // If all four views are found but rootView is not a ConstraintLayout, this cast throws a
      // ClassCastException instead of the missing-view error.
      return new ActivityNozzleDetailBinding((ConstraintLayout) rootView, dropletSizeTextView,
          nozzleNameEditText, operatingPressureEditText, operatingPressureUnitsTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // With operating_pressure_edit_text absent, the first two lookups succeed, id is left at
    // R.id.operating_pressure_edit_text, and the message names that resource;
    // operating_pressure_units_text_view is never checked.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

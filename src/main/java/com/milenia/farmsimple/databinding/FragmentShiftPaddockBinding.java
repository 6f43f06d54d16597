/*
 * Holds typed references to the three views of the shift paddock layout, whose root is a
 * LinearLayout. inflate builds R.layout.fragment_shift_paddock and passes the root to bind. bind
 * finds paddock_coverage_edit_text, paddock_name_text_view and paddock_units_text_view in that
 * order and throws a NullPointerException naming the first one that is absent.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentShiftPaddockBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText paddockCoverageEditText;

  @NonNull
  public final TextView paddockNameTextView;

  @NonNull
  public final TextView paddockUnitsTextView;

  private FragmentShiftPaddockBinding(@NonNull LinearLayout rootView,
      @NonNull EditText paddockCoverageEditText, @NonNull TextView paddockNameTextView,
      @NonNull TextView paddockUnitsTextView) {
    this.rootView = rootView;
    this.paddockCoverageEditText = paddockCoverageEditText;
    this.paddockNameTextView = paddockNameTextView;
    this.paddockUnitsTextView = paddockUnitsTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentShiftPaddockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentShiftPaddockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater, so the binding's root stays the inflated
    // LinearLayout even when attachToParent is true; the parent only shapes its layout parameters.
    View root = inflater.inflate(R.layout.fragment_shift_paddock, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentShiftPaddockBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // paddock_name_text_view is also looked up by the shift log binding. The search here runs only
    // beneath the rootView given, so the two layouts do not interfere.
    missingId: {
      id = R.id.paddock_coverage_edit_text;
      EditText paddockCoverageEditText = ViewBindings.findChildViewById(rootView, id);
      if (paddockCoverageEditText == null) {
        break missingId;
      }

      id = R.id.paddock_name_text_view;
      TextView paddockNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (paddockNameTextView == null) {
        break missingId;
      }

      id = R.id.paddock_units_text_view;
      TextView paddockUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (paddockUnitsTextView == null) {
        break missingId;
      }

      // Casting to LinearLayout fails with a ClassCastException if bind is handed a view of
      // another type.
      return new FragmentShiftPaddockBinding((LinearLayout) rootView, paddockCoverageEditText,
          paddockNameTextView, paddockUnitsTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

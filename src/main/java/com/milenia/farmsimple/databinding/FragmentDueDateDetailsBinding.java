/*
 * Binds the fragment_due_date_details layout, a LinearLayout root holding one DatePicker. bind
 * finds the picker by id and returns a binding, or throws a NullPointerException naming
 * due_date_picker when it is absent.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentDueDateDetailsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final DatePicker dueDatePicker;

  private FragmentDueDateDetailsBinding(@NonNull LinearLayout rootView,
      @NonNull DatePicker dueDatePicker) {
    this.rootView = rootView;
    this.dueDatePicker = dueDatePicker;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): no container params and no attaching.
   */
  @NonNull
  public static FragmentDueDateDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDueDateDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params and is not attached here, so bind receives the
    // layout's own root.
    View root = inflater.inflate(R.layout.fragment_due_date_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDueDateDetailsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.due_date_picker;
      DatePicker dueDatePicker = ViewBindings.findChildViewById(rootView, id);
      if (dueDatePicker == null) {
        break missingId;
      }

      // Reached only when the picker was found; the cast fails with ClassCastException if the root
      // is not a LinearLayout.
      return new FragmentDueDateDetailsBinding((LinearLayout) rootView, dueDatePicker);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the fragment_date_and_time_details layout, whose single required child is a
 * SingleDateAndTimePicker from an external picker library. inflate builds the tree and defers to
 * bind. bind either returns a binding holding that picker or throws a NullPointerException naming
 * its id. The root must be a LinearLayout.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

public final class FragmentDateAndTimeDetailsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SingleDateAndTimePicker dateAndTimePicker;

  private FragmentDateAndTimeDetailsBinding(@NonNull LinearLayout rootView,
      @NonNull SingleDateAndTimePicker dateAndTimePicker) {
    this.rootView = rootView;
    this.dateAndTimePicker = dateAndTimePicker;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDateAndTimeDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A null parent is allowed only with attachToParent false, because otherwise addView is called
   * on it.
   */
  @NonNull
  public static FragmentDateAndTimeDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_date_and_time_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDateAndTimeDetailsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // With a single lookup, this is the only value id can hold when the error path runs.
      id = R.id.date_and_time_picker;
      SingleDateAndTimePicker dateAndTimePicker = ViewBindings.findChildViewById(rootView, id);
      if (dateAndTimePicker == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; any other root type would fail here
      // with ClassCastException.
      return new FragmentDateAndTimeDetailsBinding((LinearLayout) rootView, dateAndTimePicker);
    }
    // For example "com.milenia.farmsimple:id/date_and_time_picker" when the picker is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

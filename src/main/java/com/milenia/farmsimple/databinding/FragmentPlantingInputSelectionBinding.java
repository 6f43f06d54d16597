/*
 * Wraps the planting input selection layout, rooted in a LinearLayout, in an object holding its
 * Spinner and RecyclerView. inflate builds the layout and passes its root to bind, and bind finds
 * both children by id, throwing a NullPointerException naming the first one missing.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentPlantingInputSelectionBinding implements ViewBinding {
  /**
   * Exposed through getRoot as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Spinner inputTypeSpinner;

  @NonNull
  public final RecyclerView inputsList;

  private FragmentPlantingInputSelectionBinding(@NonNull LinearLayout rootView,
      @NonNull Spinner inputTypeSpinner, @NonNull RecyclerView inputsList) {
    this.rootView = rootView;
    this.inputTypeSpinner = inputTypeSpinner;
    this.inputsList = inputsList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlantingInputSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlantingInputSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false here; a true attachToParent adds the root through addView and then needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.fragment_planting_input_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlantingInputSelectionBinding bind(@NonNull View rootView) {
    int id;
    // The spinner is looked up first, so if both views are absent only the spinner's id is
    // reported.
    missingId: {
      id = R.id.inputTypeSpinner;
      Spinner inputTypeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (inputTypeSpinner == null) {
        break missingId;
      }

      id = R.id.inputs_list;
      RecyclerView inputsList = ViewBindings.findChildViewById(rootView, id);
      if (inputsList == null) {
        break missingId;
      }

      // The root is cast to LinearLayout unchecked, so bind rejects any other root class with
      // ClassCastException.
      return new FragmentPlantingInputSelectionBinding((LinearLayout) rootView, inputTypeSpinner,
          inputsList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

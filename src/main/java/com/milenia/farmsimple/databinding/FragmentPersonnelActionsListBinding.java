/*
 * Binds a layout whose root is a LinearLayout holding a Button and an ImageView. Callers get an
 * instance from either inflate method, or from bind on a view they already have. bind resolves the
 * two children by id in order and throws naming the first id not found, so a returned instance
 * never has a null child.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/**
 * The root is a LinearLayout, so getRoot returns that type and bind casts the incoming view to it.
 * Any other root class fails with ClassCastException.
 */
public final class FragmentPersonnelActionsListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final ImageView personnelTimesheetsImageView;

  private FragmentPersonnelActionsListBinding(@NonNull LinearLayout rootView,
      @NonNull Button cancelButton, @NonNull ImageView personnelTimesheetsImageView) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.personnelTimesheetsImageView = personnelTimesheetsImageView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPersonnelActionsListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPersonnelActionsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A given parent only supplies layout params here. The view is attached below only if
    // attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_personnel_actions_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPersonnelActionsListBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      // id is reassigned before each lookup. If the image lookup fails after the button was found,
      // the message names R.id.personnel_timesheets_image_view, not the cancel button.
      id = R.id.personnel_timesheets_image_view;
      ImageView personnelTimesheetsImageView = ViewBindings.findChildViewById(rootView, id);
      if (personnelTimesheetsImageView == null) {
        break missingId;
      }

      return new FragmentPersonnelActionsListBinding((LinearLayout) rootView, cancelButton,
          personnelTimesheetsImageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

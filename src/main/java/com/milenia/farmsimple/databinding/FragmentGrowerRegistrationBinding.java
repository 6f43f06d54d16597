/*
 * Binds the grower registration layout, a LinearLayout root containing a clear selection label, an
 * info image, a default registration name label and a list of registrations. inflate inflates the
 * layout, optionally adds it to a parent and passes the root to bind. bind finds the four children
 * by id in turn and builds the instance through the private constructor. No instance is made
 * unless all four are found; otherwise bind throws, naming the first missing id.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentGrowerRegistrationBinding implements ViewBinding {
  /**
   * The root passed to bind, cast to LinearLayout; getRoot returns it, and unlike the other fields
   * it is not looked up by id.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView clearSelectionTextView;

  @NonNull
  public final ImageView defaultGrowerRegInfoImage;

  @NonNull
  public final TextView defaultGrowerRegistrationNameTextView;

  @NonNull
  public final RecyclerView settingsGrowerRegistrationsList;

  private FragmentGrowerRegistrationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView clearSelectionTextView, @NonNull ImageView defaultGrowerRegInfoImage,
      @NonNull TextView defaultGrowerRegistrationNameTextView,
      @NonNull RecyclerView settingsGrowerRegistrationsList) {
    this.rootView = rootView;
    this.clearSelectionTextView = clearSelectionTextView;
    this.defaultGrowerRegInfoImage = defaultGrowerRegInfoImage;
    this.defaultGrowerRegistrationNameTextView = defaultGrowerRegistrationNameTextView;
    this.settingsGrowerRegistrationsList = settingsGrowerRegistrationsList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGrowerRegistrationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGrowerRegistrationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so the result is always the layout's own root. parent only shapes
    // its layout parameters, and it must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_grower_registration, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGrowerRegistrationBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error.
    int id;
    missingId: {
      id = R.id.clear_selection_text_view;
      TextView clearSelectionTextView = ViewBindings.findChildViewById(rootView, id);
      if (clearSelectionTextView == null) {
        break missingId;
      }

      id = R.id.default_grower_reg_info_image;
      ImageView defaultGrowerRegInfoImage = ViewBindings.findChildViewById(rootView, id);
      if (defaultGrowerRegInfoImage == null) {
        break missingId;
      }

      id = R.id.default_grower_registration_name_text_view;
      // Assigned to a TextView, so a view with this id but of another class fails with
      // ClassCastException rather than being reported as missing.
      TextView defaultGrowerRegistrationNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (defaultGrowerRegistrationNameTextView == null) {
        break missingId;
      }

      id = R.id.settings_grower_registrations_list;
      RecyclerView settingsGrowerRegistrationsList = ViewBindings.findChildViewById(rootView, id);
      if (settingsGrowerRegistrationsList == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only here, after all lookups, so a root of another class
      // passes every lookup and then fails with ClassCastException.
      return new FragmentGrowerRegistrationBinding((LinearLayout) rootView, clearSelectionTextView,
          defaultGrowerRegInfoImage, defaultGrowerRegistrationNameTextView,
          settingsGrowerRegistrationsList);
    }
    // For example, with the image and the list both absent, id stops at
    // default_grower_reg_info_image and the message names only that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

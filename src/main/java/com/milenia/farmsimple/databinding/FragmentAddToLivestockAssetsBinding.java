/*
 * Binds the livestock assets layout's two buttons. inflate builds
 * R.layout.fragment_add_to_livestock_assets and passes the tree to bind. bind finds both buttons
 * by ID and returns a holder of them and the LinearLayout root, or throws a NullPointerException
 * naming the first button it could not find.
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

public final class FragmentAddToLivestockAssetsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button addLivestockButton;

  @NonNull
  public final Button addVetProductButton;

  private FragmentAddToLivestockAssetsBinding(@NonNull LinearLayout rootView,
      @NonNull Button addLivestockButton, @NonNull Button addVetProductButton) {
    this.rootView = rootView;
    this.addLivestockButton = addLivestockButton;
    this.addVetProductButton = addVetProductButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAddToLivestockAssetsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, leaving the root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAddToLivestockAssetsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent lends layout params only; addView attaches it when asked, and needs a non-null parent
    // then.
    View root = inflater.inflate(R.layout.fragment_add_to_livestock_assets, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAddToLivestockAssetsBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    missingId: {
      // With add_livestock_button present but add_vet_product_button absent, id ends as
      // add_vet_product_button and the exception names it.
      id = R.id.add_livestock_button;
      Button addLivestockButton = ViewBindings.findChildViewById(rootView, id);
      if (addLivestockButton == null) {
        break missingId;
      }

      id = R.id.add_vet_product_button;
      Button addVetProductButton = ViewBindings.findChildViewById(rootView, id);
      if (addVetProductButton == null) {
        break missingId;
      }

      // The cast to LinearLayout throws ClassCastException if the layout root is another type.
      return new FragmentAddToLivestockAssetsBinding((LinearLayout) rootView, addLivestockButton,
          addVetProductButton);
    }
    // getResourceName yields the full package:type/entry name, or throws
    // Resources.NotFoundException for an unknown ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

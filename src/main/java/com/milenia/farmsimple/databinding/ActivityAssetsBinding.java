/*
 * Binds the activity_assets layout, whose ConstraintLayout root must contain a RecyclerView with
 * id assetsList, the only child view this binding exposes. inflate builds the tree and hands it to
 * bind, which either wraps both views in a new instance or throws.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ActivityAssetsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView assetsList;

  private ActivityAssetsBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView assetsList) {
    this.rootView = rootView;
    this.assetsList = assetsList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAssetsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAssetsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here, so the returned view is the layout root rather than parent.
    // Attaching is done by addView when attachToParent is true, and that case requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_assets, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAssetsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.assetsList;
      RecyclerView assetsList = ViewBindings.findChildViewById(rootView, id);
      if (assetsList == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout, and it runs only
      // after assetsList has been found.
      return new ActivityAssetsBinding((ConstraintLayout) rootView, assetsList);
    }
    // The message carries the full resource name, for example
    // "com.milenia.farmsimple:id/assetsList".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

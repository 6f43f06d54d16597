/*
 * Gives typed access to the asset layout's image view and two number text views under a
 * FrameLayout root. Both inflate methods inflate the layout and hand the root to bind. bind looks
 * up the three children in order and throws, naming the first one absent; otherwise it returns a
 * binding whose final fields hold them.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentAssetBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView asset1Number;

  @NonNull
  public final TextView asset2Number;

  @NonNull
  public final ImageView assetImage;

  private FragmentAssetBinding(@NonNull FrameLayout rootView, @NonNull TextView asset1Number,
      @NonNull TextView asset2Number, @NonNull ImageView assetImage) {
    this.rootView = rootView;
    this.asset1Number = asset1Number;
    this.asset2Number = asset2Number;
    this.assetImage = assetImage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAssetBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with a null parent and no attach, so the root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAssetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent only for its layout params; addView attaches the root only when
    // attachToParent is true, and then parent must be non-null.
    View root = inflater.inflate(R.layout.fragment_asset, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAssetBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // id is reassigned before each lookup, so when a lookup returns null the break leaves id
    // naming that view for the code after the block to report.
    missingId: {
      id = R.id.asset1_number;
      TextView asset1Number = ViewBindings.findChildViewById(rootView, id);
      if (asset1Number == null) {
        break missingId;
      }

      id = R.id.asset2_number;
      TextView asset2Number = ViewBindings.findChildViewById(rootView, id);
      if (asset2Number == null) {
        break missingId;
      }

      id = R.id.asset_image;
      ImageView assetImage = ViewBindings.findChildViewById(rootView, id);
      if (assetImage == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the given view is not a FrameLayout.
      return new FragmentAssetBinding((FrameLayout) rootView, asset1Number, asset2Number,
          assetImage);
    }
    // Resolves id to its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

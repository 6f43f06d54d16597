/*
 * Binds the item_icon_oneline_tick layout: an icon ImageView, a name TextView and the
 * itemTickedImageView ImageView under a LinearLayout root. inflate creates the tree and passes the
 * root to bind. bind finds the three children by ID, in the order shown, and hands them to the
 * private constructor; if one is missing it throws a NullPointerException naming that ID.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ItemIconOnelineTickBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView itemIcon;

  @NonNull
  public final TextView itemNameTextView;

  @NonNull
  public final ImageView itemTickedImageView;

  private ItemIconOnelineTickBinding(@NonNull LinearLayout rootView, @NonNull ImageView itemIcon,
      @NonNull TextView itemNameTextView, @NonNull ImageView itemTickedImageView) {
    this.rootView = rootView;
    this.itemIcon = itemIcon;
    this.itemNameTextView = itemNameTextView;
    this.itemTickedImageView = itemTickedImageView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemIconOnelineTickBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): no parent, no attach and no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemIconOnelineTickBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_icon_oneline_tick, parent, false);
    // Only reached with a true flag; parent must then be non-null, since addView is called on it
    // without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemIconOnelineTickBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one breaks out and is reported.
    int id;
    missingId: {
      id = R.id.item_icon;
      ImageView itemIcon = ViewBindings.findChildViewById(rootView, id);
      if (itemIcon == null) {
        break missingId;
      }

      id = R.id.item_name_text_view;
      TextView itemNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemNameTextView == null) {
        break missingId;
      }

      // This is the last check; once it passes, the constructor below only receives non-null
      // views.
      id = R.id.item_ticked_image_view;
      ImageView itemTickedImageView = ViewBindings.findChildViewById(rootView, id);
      if (itemTickedImageView == null) {
        break missingId;
      }

      return new ItemIconOnelineTickBinding((LinearLayout) rootView, itemIcon, itemNameTextView,
          itemTickedImageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

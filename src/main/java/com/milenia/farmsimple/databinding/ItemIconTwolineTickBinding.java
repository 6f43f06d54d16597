/*
 * Maps the item_icon_twoline_tick layout to typed fields: two TextViews and two ImageViews beneath
 * a LinearLayout root. The inflate overloads build the view tree and hand its root to bind. bind
 * finds all four children by id and constructs the holder only when none is missing, so every
 * field is non-null once an instance exists. Otherwise bind throws a NullPointerException naming
 * the first absent id.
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

public final class ItemIconTwolineTickBinding implements ViewBinding {
  /**
   * This is the view passed to bind, returned as-is by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView itemDetailsTextView;

  @NonNull
  public final ImageView itemIcon;

  @NonNull
  public final TextView itemNameTextView;

  @NonNull
  public final ImageView itemTickedImageView;

  /**
   * This constructor is private and is called only by bind, after every reference has been
   * checked.
   */
  private ItemIconTwolineTickBinding(@NonNull LinearLayout rootView,
      @NonNull TextView itemDetailsTextView, @NonNull ImageView itemIcon,
      @NonNull TextView itemNameTextView, @NonNull ImageView itemTickedImageView) {
    this.rootView = rootView;
    this.itemDetailsTextView = itemDetailsTextView;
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
  public static ItemIconTwolineTickBinding inflate(@NonNull LayoutInflater inflater) {
    // The new item is not attached to any parent, and its root layout attributes are not resolved
    // against one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemIconTwolineTickBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, which keeps root pointing at the inflated item.
    // addView below handles attaching.
    View root = inflater.inflate(R.layout.item_icon_twoline_tick, parent, false);
    if (attachToParent) {
      // This line requires a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemIconTwolineTickBinding bind(@NonNull View rootView) {
    // The first missing child breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.item_details_text_view;
      // If a child with this id exists but is not a TextView, the assignment throws a
      // ClassCastException instead of the missing-view error.
      TextView itemDetailsTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailsTextView == null) {
        break missingId;
      }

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

      id = R.id.item_ticked_image_view;
      // Example: if the details, icon and name views are all present, a missing ticked image
      // leaves id as R.id.item_ticked_image_view for the message.
      ImageView itemTickedImageView = ViewBindings.findChildViewById(rootView, id);
      if (itemTickedImageView == null) {
        break missingId;
      }

      // The cast happens after all four lookups. A root that is not a LinearLayout throws a
      // ClassCastException here.
      return new ItemIconTwolineTickBinding((LinearLayout) rootView, itemDetailsTextView, itemIcon,
          itemNameTextView, itemTickedImageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

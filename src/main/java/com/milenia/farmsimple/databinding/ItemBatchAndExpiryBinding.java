/*
 * Provides the views of the item_batch_and_expiry layout as typed fields: three TextViews and an
 * ImageView under a LinearLayout root. Control always flows from inflate to bind to the private
 * constructor, and bind stops at the first child it cannot find. Three of its ids,
 * item_details_text_view, item_icon and item_name_text_view, are the same R.id constants looked up
 * by ItemActivityTwolineBinding. The first view differs between the two: here it is the TextView
 * activity_select_item, there a CheckBox.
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

public final class ItemBatchAndExpiryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView activitySelectItem;

  @NonNull
  public final TextView itemDetailsTextView;

  @NonNull
  public final ImageView itemIcon;

  @NonNull
  public final TextView itemNameTextView;

  private ItemBatchAndExpiryBinding(@NonNull LinearLayout rootView,
      @NonNull TextView activitySelectItem, @NonNull TextView itemDetailsTextView,
      @NonNull ImageView itemIcon, @NonNull TextView itemNameTextView) {
    this.rootView = rootView;
    this.activitySelectItem = activitySelectItem;
    this.itemDetailsTextView = itemDetailsTextView;
    this.itemIcon = itemIcon;
    this.itemNameTextView = itemNameTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBatchAndExpiryBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the view is created detached and without parent
    // layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBatchAndExpiryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_batch_and_expiry, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if parent is null while attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBatchAndExpiryBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.activity_select_item;
      // The type argument of findChildViewById is inferred from the variable, so a view with this
      // id that is not a TextView would throw ClassCastException here rather than return null.
      TextView activitySelectItem = ViewBindings.findChildViewById(rootView, id);
      if (activitySelectItem == null) {
        break missingId;
      }

      id = R.id.item_details_text_view;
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

      return new ItemBatchAndExpiryBinding((LinearLayout) rootView, activitySelectItem,
          itemDetailsTextView, itemIcon, itemNameTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds four child views of the item_icon_oneline_disclosure layout, two ImageViews and two
 * TextViews, to final fields of a binding rooted at a LinearLayout. The one-argument inflate
 * delegates with no parent. The three-argument inflate inflates the layout, attaches it if asked,
 * then calls bind. bind resolves each ID in a fixed order and either builds the binding or throws
 * a NullPointerException with the full name of the first ID not found.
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

/**
 * Fields are set once by the private constructor and are never null, because bind throws before
 * constructing if any lookup fails.
 */
public final class ItemIconOnelineDisclosureBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView itemIcon;

  @NonNull
  public final TextView itemNameTextView;

  @NonNull
  public final TextView itemSelectItem;

  @NonNull
  public final ImageView itemTickedImageView;

  private ItemIconOnelineDisclosureBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView itemIcon, @NonNull TextView itemNameTextView,
      @NonNull TextView itemSelectItem, @NonNull ImageView itemTickedImageView) {
    this.rootView = rootView;
    this.itemIcon = itemIcon;
    this.itemNameTextView = itemNameTextView;
    this.itemSelectItem = itemSelectItem;
    this.itemTickedImageView = itemTickedImageView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemIconOnelineDisclosureBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without parent layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemIconOnelineDisclosureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_icon_oneline_disclosure, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemIconOnelineDisclosureBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one breaks out and is reported.
    int id;
    missingId: {
      // id keeps the value of the lookup in progress. A break at item_ticked_image_view therefore
      // reports that ID, even though the three lookups before it succeeded.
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

      id = R.id.item_select_item;
      TextView itemSelectItem = ViewBindings.findChildViewById(rootView, id);
      if (itemSelectItem == null) {
        break missingId;
      }

      id = R.id.item_ticked_image_view;
      ImageView itemTickedImageView = ViewBindings.findChildViewById(rootView, id);
      if (itemTickedImageView == null) {
        break missingId;
      }

      return new ItemIconOnelineDisclosureBinding((LinearLayout) rootView, itemIcon, itemNameTextView,
          itemSelectItem, itemTickedImageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

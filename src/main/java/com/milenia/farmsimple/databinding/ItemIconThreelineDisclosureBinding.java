/*
 * Holds typed references to the views of the item_icon_threeline_disclosure layout, a LinearLayout
 * root with six required children: four TextViews and two ImageViews. Either inflate overload
 * builds the layout and passes its root to bind. bind looks up every child by id and only then
 * calls the private constructor, so an instance always has all six fields set. If any child is
 * absent, bind throws a NullPointerException that names the first missing id.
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

public final class ItemIconThreelineDisclosureBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView itemDetailsSecondTextView;

  @NonNull
  public final TextView itemDetailsTextView;

  @NonNull
  public final ImageView itemIcon;

  @NonNull
  public final TextView itemNameTextView;

  @NonNull
  public final TextView itemSelectItem;

  @NonNull
  public final ImageView itemTickedImageView;

  /**
   * This constructor is private, so bind is the only way to create an instance. It stores the
   * references exactly as they arrive and performs no checks of its own.
   */
  private ItemIconThreelineDisclosureBinding(@NonNull LinearLayout rootView,
      @NonNull TextView itemDetailsSecondTextView, @NonNull TextView itemDetailsTextView,
      @NonNull ImageView itemIcon, @NonNull TextView itemNameTextView,
      @NonNull TextView itemSelectItem, @NonNull ImageView itemTickedImageView) {
    this.rootView = rootView;
    this.itemDetailsSecondTextView = itemDetailsSecondTextView;
    this.itemDetailsTextView = itemDetailsTextView;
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
  public static ItemIconThreelineDisclosureBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to resolve the root's layout attributes
    // against. The new view is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemIconThreelineDisclosureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach the view itself, because it would then return the
    // parent instead of the new item. Attaching by hand below keeps root pointing at the inflated
    // view.
    View root = inflater.inflate(R.layout.item_icon_threeline_disclosure, parent, false);
    if (attachToParent) {
      // This branch runs only when attachToParent is true, and it needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemIconThreelineDisclosureBinding bind(@NonNull View rootView) {
    // The first missing child breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.item_details_second_text_view;
      // The lookup searches the root's children, not the root itself. If the view under this id is
      // not a TextView, the assignment throws a ClassCastException instead of the missing-view
      // error.
      TextView itemDetailsSecondTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailsSecondTextView == null) {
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

      id = R.id.item_select_item;
      // Example: the first four lookups succeed and this one fails. The id is left as
      // R.id.item_select_item, and the message ends in "id/item_select_item".
      TextView itemSelectItem = ViewBindings.findChildViewById(rootView, id);
      if (itemSelectItem == null) {
        break missingId;
      }

      id = R.id.item_ticked_image_view;
      ImageView itemTickedImageView = ViewBindings.findChildViewById(rootView, id);
      if (itemTickedImageView == null) {
        break missingId;
      }

      // The root is cast only after all six lookups succeed. A root that is not a LinearLayout
      // throws a ClassCastException here.
      return new ItemIconThreelineDisclosureBinding((LinearLayout) rootView,
          itemDetailsSecondTextView, itemDetailsTextView, itemIcon, itemNameTextView,
          itemSelectItem, itemTickedImageView);
    }
    // Gives the full name, e.g. "com.milenia.farmsimple:id/item_icon".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the item_icon_threeline_simple layout: a LinearLayout root holding four TextViews and one
 * ImageView. An inflate overload creates the views and defers to bind. bind resolves the five
 * children in a fixed order and builds the holder only when all of them exist. Once an instance
 * exists, its public fields are complete and final.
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

public final class ItemIconThreelineSimpleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView itemDetailsSecondTextView;

  @NonNull
  public final TextView itemDetailsTextView;

  @NonNull
  public final ImageView itemIcon;

  @NonNull
  public final TextView itemSelectItem;

  @NonNull
  public final TextView itemTitleTextView;

  /**
   * Only bind calls this constructor, and it does so only after every reference has been checked
   * for null.
   */
  private ItemIconThreelineSimpleBinding(@NonNull LinearLayout rootView,
      @NonNull TextView itemDetailsSecondTextView, @NonNull TextView itemDetailsTextView,
      @NonNull ImageView itemIcon, @NonNull TextView itemSelectItem,
      @NonNull TextView itemTitleTextView) {
    this.rootView = rootView;
    this.itemDetailsSecondTextView = itemDetailsSecondTextView;
    this.itemDetailsTextView = itemDetailsTextView;
    this.itemIcon = itemIcon;
    this.itemSelectItem = itemSelectItem;
    this.itemTitleTextView = itemTitleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemIconThreelineSimpleBinding inflate(@NonNull LayoutInflater inflater) {
    // The new view has no parent and is not attached. The caller adds it to a container later, if
    // at all.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemIconThreelineSimpleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated against the parent but never attached by the inflater. Attaching is a
    // separate step, so root is always the new item.
    View root = inflater.inflate(R.layout.item_icon_threeline_simple, parent, false);
    if (attachToParent) {
      // Passing true together with a null parent fails here on addView.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemIconThreelineSimpleBinding bind(@NonNull View rootView) {
    // The first missing child breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.item_details_second_text_view;
      // The id is assigned before each lookup. When a lookup breaks out, id therefore still holds
      // the view that was not found.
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

      id = R.id.item_select_item;
      TextView itemSelectItem = ViewBindings.findChildViewById(rootView, id);
      if (itemSelectItem == null) {
        break missingId;
      }

      // Example: if only item_title_text_view is absent, the four earlier lookups pass, and the
      // message names "id/item_title_text_view".
      id = R.id.item_title_text_view;
      TextView itemTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemTitleTextView == null) {
        break missingId;
      }

      // The root is cast after the lookups, so a root that is not a LinearLayout throws a
      // ClassCastException rather than a missing-view error.
      return new ItemIconThreelineSimpleBinding((LinearLayout) rootView,
          itemDetailsSecondTextView, itemDetailsTextView, itemIcon, itemSelectItem,
          itemTitleTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is thrown instead of returning null, so callers never receive a partly filled
    // binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

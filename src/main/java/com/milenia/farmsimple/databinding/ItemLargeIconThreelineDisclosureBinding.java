/*
 * Binds the item_large_icon_threeline_disclosure layout to typed fields: a LinearLayout row with
 * an icon, a name text, two detail texts and a text view with ID item_select_item. Both inflate
 * overloads build the tree and end in bind. bind resolves the five children by ID one after
 * another and returns a new instance only if all are present. A missing child ends the bind with a
 * NullPointerException whose message gives the resource name.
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

public final class ItemLargeIconThreelineDisclosureBinding implements ViewBinding {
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

  /**
   * Declared as a TextView, so the view with ID item_select_item must be a TextView or a subclass,
   * or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final TextView itemSelectItem;

  /**
   * Private, so bind is the only way in, and it calls this only after every lookup has returned a
   * view.
   */
  private ItemLargeIconThreelineDisclosureBinding(@NonNull LinearLayout rootView,
      @NonNull TextView itemDetailsSecondTextView, @NonNull TextView itemDetailsTextView,
      @NonNull ImageView itemIcon, @NonNull TextView itemNameTextView,
      @NonNull TextView itemSelectItem) {
    this.rootView = rootView;
    this.itemDetailsSecondTextView = itemDetailsSecondTextView;
    this.itemDetailsTextView = itemDetailsTextView;
    this.itemIcon = itemIcon;
    this.itemNameTextView = itemNameTextView;
    this.itemSelectItem = itemSelectItem;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLargeIconThreelineDisclosureBinding inflate(@NonNull LayoutInflater inflater) {
    // The returned root is not attached anywhere; the caller adds getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLargeIconThreelineDisclosureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that root is this layout's top view; attaching, if asked for,
    // happens just below.
    View root = inflater.inflate(R.layout.item_large_icon_threeline_disclosure, parent, false);
    if (attachToParent) {
      // addView runs before bind, so an attached root is already in the parent when the binding is
      // returned.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLargeIconThreelineDisclosureBinding bind(@NonNull View rootView) {
    // Keeps the current lookup's ID so the failure path after the block knows which child was
    // absent; with only item_icon missing, it holds R.id.item_icon.
    int id;
    missingId: {
      id = R.id.item_details_second_text_view;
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
      TextView itemSelectItem = ViewBindings.findChildViewById(rootView, id);
      if (itemSelectItem == null) {
        break missingId;
      }

      // Cast to LinearLayout to match the return type of getRoot.
      return new ItemLargeIconThreelineDisclosureBinding((LinearLayout) rootView,
          itemDetailsSecondTextView, itemDetailsTextView, itemIcon, itemNameTextView,
          itemSelectItem);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

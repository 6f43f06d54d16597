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
 * A view binding used to represent one list item with an icon, a name and three lines of details.
 */
public final class ItemIconFourlineBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /** The second line of details of the item. */
  @NonNull
  public final TextView itemDetailsSecondTextView;

  /** The first line of details of the item. */
  @NonNull
  public final TextView itemDetailsTextView;

  /** The third line of details of the item. */
  @NonNull
  public final TextView itemDetailsThirdTextView;

  /** An icon associated with the main objective of the item. */
  @NonNull
  public final ImageView itemIcon;

  /** The displayed name of the item. */
  @NonNull
  public final TextView itemNameTextView;

  /**
   * The parameters follow alphabetical ID order, not display order: the second line of details
   * comes before the first, then the third.
   */
  private ItemIconFourlineBinding(@NonNull LinearLayout rootView,
      @NonNull TextView itemDetailsSecondTextView, @NonNull TextView itemDetailsTextView,
      @NonNull TextView itemDetailsThirdTextView, @NonNull ImageView itemIcon,
      @NonNull TextView itemNameTextView) {
    this.rootView = rootView;
    this.itemDetailsSecondTextView = itemDetailsSecondTextView;
    this.itemDetailsTextView = itemDetailsTextView;
    this.itemDetailsThirdTextView = itemDetailsThirdTextView;
    this.itemIcon = itemIcon;
    this.itemNameTextView = itemNameTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemIconFourlineBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the inflated root keeps no layout_ parameters from XML and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemIconFourlineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here. A true attachToParent with a null parent throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.item_icon_fourline, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemIconFourlineBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view ID so a missing view can be reported by name.
    int id;
    // id always holds the ID being looked up, so breaking out reports exactly the first view that
    // is missing.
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

      id = R.id.item_details_third_text_view;
      TextView itemDetailsThirdTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailsThirdTextView == null) {
        break missingId;
      }

      // The search is scoped to rootView, so this finds only this item's icon.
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

      // This throws ClassCastException if the item_icon_fourline root is not a LinearLayout.
      return new ItemIconFourlineBinding((LinearLayout) rootView, itemDetailsSecondTextView,
          itemDetailsTextView, itemDetailsThirdTextView, itemIcon, itemNameTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

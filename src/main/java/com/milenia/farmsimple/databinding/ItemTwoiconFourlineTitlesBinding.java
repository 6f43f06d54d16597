/*
 * Wraps the item_twoicon_fourline_titles layout, exposing fifteen child views plus the root. The
 * inflate overloads create the tree from that layout and pass its root to bind. bind takes the
 * root itself as itemCell, then looks up fourteen descendants by id in a fixed order. Only when
 * every lookup succeeds does it build the instance; the first one missing ends binding with a
 * NullPointerException naming that id.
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

public final class ItemTwoiconFourlineTitlesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Refers to the same LinearLayout object as rootView, not to a separate child, so changes made
   * through either field affect one view.
   */
  @NonNull
  public final LinearLayout itemCell;

  @NonNull
  public final TextView itemDetailsHeaderTextView;

  @NonNull
  public final TextView itemDetailsSecondHeaderTextView;

  /**
   * This and the other two details LinearLayout fields are containers around groups of details
   * views, looked up by id like the text views.
   */
  @NonNull
  public final LinearLayout itemDetailsSecondLinearLayout;

  @NonNull
  public final TextView itemDetailsSecondTextView;

  @NonNull
  public final TextView itemDetailsSplitHeaderTextView;

  @NonNull
  public final LinearLayout itemDetailsSplitLinearLayout;

  @NonNull
  public final TextView itemDetailsSplitTextView;

  @NonNull
  public final TextView itemDetailsTextView;

  @NonNull
  public final TextView itemDetailsThirdHeaderTextView;

  @NonNull
  public final LinearLayout itemDetailsThirdLinearLayout;

  @NonNull
  public final TextView itemDetailsThirdTextView;

  @NonNull
  public final ImageView itemIcon;

  @NonNull
  public final TextView itemNameTextView;

  @NonNull
  public final ImageView itemStatusIcon;

  /**
   * Parameter order has to match the call in bind; many parameters share a type, so a swapped
   * argument would compile but bind the wrong view.
   */
  private ItemTwoiconFourlineTitlesBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout itemCell, @NonNull TextView itemDetailsHeaderTextView,
      @NonNull TextView itemDetailsSecondHeaderTextView,
      @NonNull LinearLayout itemDetailsSecondLinearLayout,
      @NonNull TextView itemDetailsSecondTextView, @NonNull TextView itemDetailsSplitHeaderTextView,
      @NonNull LinearLayout itemDetailsSplitLinearLayout, @NonNull TextView itemDetailsSplitTextView,
      @NonNull TextView itemDetailsTextView, @NonNull TextView itemDetailsThirdHeaderTextView,
      @NonNull LinearLayout itemDetailsThirdLinearLayout, @NonNull TextView itemDetailsThirdTextView,
      @NonNull ImageView itemIcon, @NonNull TextView itemNameTextView,
      @NonNull ImageView itemStatusIcon) {
    this.rootView = rootView;
    this.itemCell = itemCell;
    this.itemDetailsHeaderTextView = itemDetailsHeaderTextView;
    this.itemDetailsSecondHeaderTextView = itemDetailsSecondHeaderTextView;
    this.itemDetailsSecondLinearLayout = itemDetailsSecondLinearLayout;
    this.itemDetailsSecondTextView = itemDetailsSecondTextView;
    this.itemDetailsSplitHeaderTextView = itemDetailsSplitHeaderTextView;
    this.itemDetailsSplitLinearLayout = itemDetailsSplitLinearLayout;
    this.itemDetailsSplitTextView = itemDetailsSplitTextView;
    this.itemDetailsTextView = itemDetailsTextView;
    this.itemDetailsThirdHeaderTextView = itemDetailsThirdHeaderTextView;
    this.itemDetailsThirdLinearLayout = itemDetailsThirdLinearLayout;
    this.itemDetailsThirdTextView = itemDetailsThirdTextView;
    this.itemIcon = itemIcon;
    this.itemNameTextView = itemNameTextView;
    this.itemStatusIcon = itemStatusIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTwoiconFourlineTitlesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTwoiconFourlineTitlesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the call returns the layout's own root; parent, when given, only
    // provides layout params for it.
    View root = inflater.inflate(R.layout.item_twoicon_fourline_titles, parent, false);
    // A non-null parent is required when attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTwoiconFourlineTitlesBinding bind(@NonNull View rootView) {
    // Look up each required child in turn; the first one missing is reported by its id.
    int id;
    // id is set before each lookup, so a break leaves it naming the missing view; the itemCell
    // step sets no id because it performs no lookup and cannot fail that way.
    missingId: {
      // itemCell comes straight from rootView, so it cannot be missing, but this cast throws
      // ClassCastException if the root is not a LinearLayout.
      LinearLayout itemCell = (LinearLayout) rootView;

      id = R.id.item_details_header_text_view;
      TextView itemDetailsHeaderTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailsHeaderTextView == null) {
        break missingId;
      }

      id = R.id.item_details_second_header_text_view;
      TextView itemDetailsSecondHeaderTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailsSecondHeaderTextView == null) {
        break missingId;
      }

      // The lookup is generic, so a view with this id that is not a LinearLayout throws
      // ClassCastException on assignment rather than producing null.
      id = R.id.item_details_second_linear_layout;
      LinearLayout itemDetailsSecondLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailsSecondLinearLayout == null) {
        break missingId;
      }

      id = R.id.item_details_second_text_view;
      TextView itemDetailsSecondTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailsSecondTextView == null) {
        break missingId;
      }

      id = R.id.item_details_split_header_text_view;
      TextView itemDetailsSplitHeaderTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailsSplitHeaderTextView == null) {
        break missingId;
      }

      id = R.id.item_details_split_linear_layout;
      LinearLayout itemDetailsSplitLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailsSplitLinearLayout == null) {
        break missingId;
      }

      id = R.id.item_details_split_text_view;
      TextView itemDetailsSplitTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailsSplitTextView == null) {
        break missingId;
      }

      id = R.id.item_details_text_view;
      TextView itemDetailsTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailsTextView == null) {
        break missingId;
      }

      id = R.id.item_details_third_header_text_view;
      TextView itemDetailsThirdHeaderTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailsThirdHeaderTextView == null) {
        break missingId;
      }

      id = R.id.item_details_third_linear_layout;
      LinearLayout itemDetailsThirdLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailsThirdLinearLayout == null) {
        break missingId;
      }

      id = R.id.item_details_third_text_view;
      TextView itemDetailsThirdTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailsThirdTextView == null) {
        break missingId;
      }

      // Both icon lookups are typed as ImageView, and the layout has to declare those ids on image
      // views.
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

      id = R.id.item_status_icon;
      ImageView itemStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (itemStatusIcon == null) {
        break missingId;
      }

      // rootView is passed twice in effect: once cast here as the root and once as itemCell, so
      // the two fields end up holding one object.
      return new ItemTwoiconFourlineTitlesBinding((LinearLayout) rootView, itemCell,
          itemDetailsHeaderTextView, itemDetailsSecondHeaderTextView,
          itemDetailsSecondLinearLayout, itemDetailsSecondTextView,
          itemDetailsSplitHeaderTextView, itemDetailsSplitLinearLayout, itemDetailsSplitTextView,
          itemDetailsTextView, itemDetailsThirdHeaderTextView, itemDetailsThirdLinearLayout,
          itemDetailsThirdTextView, itemIcon, itemNameTextView, itemStatusIcon);
    }
    // With several ids absent, only the first in lookup order is named; for example, missing both
    // item_details_split_text_view and item_icon reports item_details_split_text_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

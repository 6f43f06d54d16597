/*
 * Wraps the item_twoicon_fiveline layout: five TextView children and two ImageView children under
 * a root LinearLayout. inflate builds the tree and calls bind, which resolves the seven ids in a
 * fixed order and builds the instance only when each is found. A missing child ends binding at
 * once with a NullPointerException carrying its resource name, so a returned instance never has an
 * absent view.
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

public final class ItemTwoiconFivelineBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView itemDetailsFourthTextView;

  @NonNull
  public final TextView itemDetailsSecondTextView;

  @NonNull
  public final TextView itemDetailsTextView;

  @NonNull
  public final TextView itemDetailsThirdTextView;

  /**
   * Unlike the text fields, this and itemStatusIcon are looked up as ImageView, so the layout must
   * declare both ids on image views.
   */
  @NonNull
  public final ImageView itemIcon;

  @NonNull
  public final TextView itemNameTextView;

  @NonNull
  public final ImageView itemStatusIcon;

  private ItemTwoiconFivelineBinding(@NonNull LinearLayout rootView,
      @NonNull TextView itemDetailsFourthTextView, @NonNull TextView itemDetailsSecondTextView,
      @NonNull TextView itemDetailsTextView, @NonNull TextView itemDetailsThirdTextView,
      @NonNull ImageView itemIcon, @NonNull TextView itemNameTextView,
      @NonNull ImageView itemStatusIcon) {
    this.rootView = rootView;
    this.itemDetailsFourthTextView = itemDetailsFourthTextView;
    this.itemDetailsSecondTextView = itemDetailsSecondTextView;
    this.itemDetailsTextView = itemDetailsTextView;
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
  public static ItemTwoiconFivelineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTwoiconFivelineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned View is this layout's root, which bind needs; parent
    // only supplies layout params.
    View root = inflater.inflate(R.layout.item_twoicon_fiveline, parent, false);
    // A null parent with attachToParent true throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTwoiconFivelineBinding bind(@NonNull View rootView) {
    // Look up each required child in turn; the first one missing is reported by its id.
    int id;
    // Each lookup below sets id before searching, so a break always leaves id naming the view that
    // was not found.
    missingId: {
      id = R.id.item_details_fourth_text_view;
      TextView itemDetailsFourthTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailsFourthTextView == null) {
        break missingId;
      }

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

      // Because the lookup is generic, an id present on a view that is not an ImageView throws
      // ClassCastException instead of reaching the null check.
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

      // All seven lookups succeeded; the root is cast to LinearLayout, so a layout with a
      // different root type fails here.
      return new ItemTwoiconFivelineBinding((LinearLayout) rootView, itemDetailsFourthTextView,
          itemDetailsSecondTextView, itemDetailsTextView, itemDetailsThirdTextView, itemIcon,
          itemNameTextView, itemStatusIcon);
    }
    // For example, if only item_icon is missing, the four details views pass and id is item_icon
    // when the loop breaks, so that name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

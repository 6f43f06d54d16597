/*
 * Gives typed access to the item_icon_twoline layout. bind resolves two TextViews and one
 * ImageView by id beneath a LinearLayout root. bind also exposes that root a second time as
 * itemLayout. Inflation always goes through bind, which throws if any of the three children is
 * missing.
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

public final class ItemIconTwolineBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView itemDetailsTextView;

  @NonNull
  public final ImageView itemIcon;

  /**
   * Refers to the same object as rootView, not to a separate child. Changes made through either
   * field affect the same view.
   */
  @NonNull
  public final LinearLayout itemLayout;

  @NonNull
  public final TextView itemNameTextView;

  /**
   * This constructor is private and is reached only from bind, which passes the root twice: once
   * as rootView and once as itemLayout.
   */
  private ItemIconTwolineBinding(@NonNull LinearLayout rootView,
      @NonNull TextView itemDetailsTextView, @NonNull ImageView itemIcon,
      @NonNull LinearLayout itemLayout, @NonNull TextView itemNameTextView) {
    this.rootView = rootView;
    this.itemDetailsTextView = itemDetailsTextView;
    this.itemIcon = itemIcon;
    this.itemLayout = itemLayout;
    this.itemNameTextView = itemNameTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemIconTwolineBinding inflate(@NonNull LayoutInflater inflater) {
    // The root's layout attributes are not applied against any container. The result stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemIconTwolineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater, so the inflated item is always returned
    // rather than the parent.
    View root = inflater.inflate(R.layout.item_icon_twoline, parent, false);
    if (attachToParent) {
      // This call requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemIconTwolineBinding bind(@NonNull View rootView) {
    // The first missing child breaks out with its id, which is reported below.
    int id;
    missingId: {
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

      // itemLayout needs no lookup because it is the root itself. The cast sits between lookups,
      // so a root that is not a LinearLayout throws a ClassCastException before
      // item_name_text_view is checked.
      LinearLayout itemLayout = (LinearLayout) rootView;

      id = R.id.item_name_text_view;
      // Example: if the details and icon views exist but this one is absent, id is still
      // R.id.item_name_text_view when the exception is built.
      TextView itemNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemNameTextView == null) {
        break missingId;
      }

      return new ItemIconTwolineBinding((LinearLayout) rootView, itemDetailsTextView, itemIcon,
          itemLayout, itemNameTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

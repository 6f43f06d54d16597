/*
 * Binds the item_search_filter layout to typed fields: a LinearLayout holding a button, a
 * description text and an icon. inflate produces the tree and bind resolves the three children by
 * ID, throwing on the first one it cannot find.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ItemSearchFilterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button filterButton;

  @NonNull
  public final TextView filterDescription;

  @NonNull
  public final ImageView filterIcon;

  /**
   * Called only from bind, with every argument already checked to be non-null.
   */
  private ItemSearchFilterBinding(@NonNull LinearLayout rootView, @NonNull Button filterButton,
      @NonNull TextView filterDescription, @NonNull ImageView filterIcon) {
    this.rootView = rootView;
    this.filterButton = filterButton;
    this.filterDescription = filterDescription;
    this.filterIcon = filterIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSearchFilterBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's XML layout parameters are not resolved against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSearchFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is kept false so the inflater returns this layout's root, which bind expects;
    // attaching is then done explicitly.
    View root = inflater.inflate(R.layout.item_search_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSearchFilterBinding bind(@NonNull View rootView) {
    // Starts unassigned and is set before each lookup; Java's definite-assignment rules accept its
    // use after the block because every break follows an assignment.
    int id;
    missingId: {
      id = R.id.filter_button;
      Button filterButton = ViewBindings.findChildViewById(rootView, id);
      if (filterButton == null) {
        break missingId;
      }

      id = R.id.filter_description;
      TextView filterDescription = ViewBindings.findChildViewById(rootView, id);
      if (filterDescription == null) {
        break missingId;
      }

      id = R.id.filter_icon;
      ImageView filterIcon = ViewBindings.findChildViewById(rootView, id);
      if (filterIcon == null) {
        break missingId;
      }

      // Only reached once filter_button, filter_description and filter_icon have all been found,
      // in that order.
      return new ItemSearchFilterBinding((LinearLayout) rootView, filterButton, filterDescription,
          filterIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException, so inflating a layout without one of these IDs fails at
    // once with the ID in the message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

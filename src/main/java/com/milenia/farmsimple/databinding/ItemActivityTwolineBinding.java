/*
 * Holds references to the check box, the icon and the two text views of the item_activity_twoline
 * layout, rooted in a LinearLayout. Callers either inflate a fresh view, optionally adding it to a
 * parent, or pass an existing root to bind. Both routes end in bind, which finds each child below
 * the root and builds the instance only when all four exist. A missing child ends in a
 * NullPointerException naming the resource, and no partly filled binding is returned.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ItemActivityTwolineBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it typed as LinearLayout rather
   * than plain View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox itemCheckBox;

  @NonNull
  public final TextView itemDetailsTextView;

  @NonNull
  public final ImageView itemIcon;

  @NonNull
  public final TextView itemNameTextView;

  private ItemActivityTwolineBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox itemCheckBox, @NonNull TextView itemDetailsTextView,
      @NonNull ImageView itemIcon, @NonNull TextView itemNameTextView) {
    this.rootView = rootView;
    this.itemCheckBox = itemCheckBox;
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
  public static ItemActivityTwolineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemActivityTwolineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_activity_twoline, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemActivityTwolineBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    missingId: {
      // findChildViewById searches the root's descendants, not the root itself, so an id placed on
      // the root LinearLayout would not be found here.
      id = R.id.item_check_box;
      CheckBox itemCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (itemCheckBox == null) {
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

      return new ItemActivityTwolineBinding((LinearLayout) rootView, itemCheckBox,
          itemDetailsTextView, itemIcon, itemNameTextView);
    }
    // getResourceName turns the numeric id into a package:type/name string for the message, for
    // example ending in id/item_icon when the icon lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the item_icon_twoline_checkbox layout: a LinearLayout root with a CheckBox, an ImageView
 * and two TextViews. Each inflate overload funnels into bind. bind finds all four children by id
 * in a fixed order and only then builds the holder, so every field is non-null. The first missing
 * child aborts bind with a NullPointerException.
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

public final class ItemIconTwolineCheckboxBinding implements ViewBinding {
  /**
   * This is the view passed to bind. It is exposed through getRoot after being cast to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox itemCheckBox;

  @NonNull
  public final ImageView itemIcon;

  @NonNull
  public final TextView itemSubtitle;

  @NonNull
  public final TextView itemTitle;

  /**
   * This constructor is private and is reached only through bind after all four lookups succeed.
   */
  private ItemIconTwolineCheckboxBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox itemCheckBox, @NonNull ImageView itemIcon, @NonNull TextView itemSubtitle,
      @NonNull TextView itemTitle) {
    this.rootView = rootView;
    this.itemCheckBox = itemCheckBox;
    this.itemIcon = itemIcon;
    this.itemSubtitle = itemSubtitle;
    this.itemTitle = itemTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemIconTwolineCheckboxBinding inflate(@NonNull LayoutInflater inflater) {
    // The item is inflated with no parent and left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemIconTwolineCheckboxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so it returns the item itself. Attaching, when
    // requested, happens below instead.
    View root = inflater.inflate(R.layout.item_icon_twoline_checkbox, parent, false);
    if (attachToParent) {
      // This line needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemIconTwolineCheckboxBinding bind(@NonNull View rootView) {
    // The first missing child breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.item_check_box;
      // The CheckBox is looked up first. If its id is absent, the error names "id/item_check_box"
      // even if other children are missing too.
      CheckBox itemCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (itemCheckBox == null) {
        break missingId;
      }

      id = R.id.item_icon;
      ImageView itemIcon = ViewBindings.findChildViewById(rootView, id);
      if (itemIcon == null) {
        break missingId;
      }

      id = R.id.item_subtitle;
      TextView itemSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (itemSubtitle == null) {
        break missingId;
      }

      id = R.id.item_title;
      TextView itemTitle = ViewBindings.findChildViewById(rootView, id);
      if (itemTitle == null) {
        break missingId;
      }

      // The cast runs only after all four lookups have passed. A root that is not a LinearLayout
      // throws a ClassCastException here.
      return new ItemIconTwolineCheckboxBinding((LinearLayout) rootView, itemCheckBox, itemIcon,
          itemSubtitle, itemTitle);
    }
    // e.g. "com.milenia.farmsimple:id/item_subtitle" when the subtitle is the first missing
    // child.
    String missingId = rootView.getResources().getResourceName(id);
    // bind never returns null. Every failure to find a child ends in this exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Exposes the children of the item_icon_twoline_disclosure layout: two ImageViews and three
 * TextViews under a LinearLayout root. Both inflate overloads produce a view and delegate to bind.
 * bind checks every child in a fixed order and creates the holder only when all five exist. Any
 * absence stops bind with a NullPointerException that carries the resource name of the first
 * missing id.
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

public final class ItemIconTwolineDisclosureBinding implements ViewBinding {
  /**
   * This is the root passed to bind, which getRoot hands back unchanged.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView itemIcon;

  @NonNull
  public final TextView itemSelectItem;

  @NonNull
  public final TextView itemSubtitleTextView;

  @NonNull
  public final ImageView itemTickedImageView;

  @NonNull
  public final TextView itemTitleTextView;

  /**
   * This constructor is private, so no instance can hold a null child. bind is its only caller.
   */
  private ItemIconTwolineDisclosureBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView itemIcon, @NonNull TextView itemSelectItem,
      @NonNull TextView itemSubtitleTextView, @NonNull ImageView itemTickedImageView,
      @NonNull TextView itemTitleTextView) {
    this.rootView = rootView;
    this.itemIcon = itemIcon;
    this.itemSelectItem = itemSelectItem;
    this.itemSubtitleTextView = itemSubtitleTextView;
    this.itemTickedImageView = itemTickedImageView;
    this.itemTitleTextView = itemTitleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemIconTwolineDisclosureBinding inflate(@NonNull LayoutInflater inflater) {
    // There is no container, so the root's layout attributes go unresolved and the new view is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemIconTwolineDisclosureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is kept out of the inflater so that the returned view is the item and not the
    // parent.
    View root = inflater.inflate(R.layout.item_icon_twoline_disclosure, parent, false);
    if (attachToParent) {
      // If attachToParent is true, parent must be non-null, or this call fails.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemIconTwolineDisclosureBinding bind(@NonNull View rootView) {
    // The first missing child breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.item_icon;
      // If rootView has no children, each lookup returns null. Because item_icon comes first, its
      // id is the one reported.
      ImageView itemIcon = ViewBindings.findChildViewById(rootView, id);
      if (itemIcon == null) {
        break missingId;
      }

      id = R.id.item_select_item;
      TextView itemSelectItem = ViewBindings.findChildViewById(rootView, id);
      if (itemSelectItem == null) {
        break missingId;
      }

      id = R.id.item_subtitle_text_view;
      TextView itemSubtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemSubtitleTextView == null) {
        break missingId;
      }

      id = R.id.item_ticked_image_view;
      // Example: if the icon, select and subtitle views exist but the ticked image does not, the
      // message ends in "id/item_ticked_image_view".
      ImageView itemTickedImageView = ViewBindings.findChildViewById(rootView, id);
      if (itemTickedImageView == null) {
        break missingId;
      }

      id = R.id.item_title_text_view;
      TextView itemTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemTitleTextView == null) {
        break missingId;
      }

      // The root is cast after all lookups, so a root that is not a LinearLayout throws a
      // ClassCastException at this point.
      return new ItemIconTwolineDisclosureBinding((LinearLayout) rootView, itemIcon,
          itemSelectItem, itemSubtitleTextView, itemTickedImageView, itemTitleTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The exception names only the first missing id in lookup order, even when several children
    // are missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

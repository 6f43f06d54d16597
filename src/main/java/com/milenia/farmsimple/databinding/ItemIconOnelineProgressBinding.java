/*
 * Binds the item_icon_oneline_progress layout: an ImageView, a ProgressBar and two TextViews below
 * a LinearLayout root. Callers either inflate the layout, optionally attaching it to a parent, or
 * call bind on an existing root; both paths end in bind. bind looks up each child by ID in a fixed
 * order. When all four are present it builds the binding through the private constructor;
 * otherwise it throws a NullPointerException naming the first missing ID.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/**
 * The private constructor makes bind the only way to get an instance, so every public field refers
 * to a view that was found.
 */
public final class ItemIconOnelineProgressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView itemIcon;

  @NonNull
  public final TextView itemNameTextView;

  @NonNull
  public final ProgressBar itemProgressBar;

  @NonNull
  public final TextView itemSelectItem;

  private ItemIconOnelineProgressBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView itemIcon, @NonNull TextView itemNameTextView,
      @NonNull ProgressBar itemProgressBar, @NonNull TextView itemSelectItem) {
    this.rootView = rootView;
    this.itemIcon = itemIcon;
    this.itemNameTextView = itemNameTextView;
    this.itemProgressBar = itemProgressBar;
    this.itemSelectItem = itemSelectItem;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemIconOnelineProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemIconOnelineProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false keeps the new root as the returned view; the parent, if given, still
    // shapes its layout params.
    View root = inflater.inflate(R.layout.item_icon_oneline_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemIconOnelineProgressBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one breaks out and is reported.
    int id;
    missingId: {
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

      // The result is cast to ProgressBar where it is assigned. A view of another type under this
      // ID fails with ClassCastException rather than with the missing-view error.
      id = R.id.item_progress_bar;
      ProgressBar itemProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (itemProgressBar == null) {
        break missingId;
      }

      id = R.id.item_select_item;
      TextView itemSelectItem = ViewBindings.findChildViewById(rootView, id);
      if (itemSelectItem == null) {
        break missingId;
      }

      return new ItemIconOnelineProgressBinding((LinearLayout) rootView, itemIcon, itemNameTextView,
          itemProgressBar, itemSelectItem);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the item_icon_threeline layout: an ImageView and three TextViews, itemNameTextView,
 * itemDetailsTextView and itemDetailsSecondTextView, under a LinearLayout root. The inflate
 * overloads create the view tree and forward the root to bind. bind can also wrap a root inflated
 * elsewhere. It checks the four IDs one by one and either builds the binding through the private
 * constructor or throws a NullPointerException for the first ID it fails to find.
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

/**
 * Once built, the binding only holds references and never looks views up again, so these fields
 * still point to the original views even if the tree changes later.
 */
public final class ItemIconThreelineBinding implements ViewBinding {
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

  private ItemIconThreelineBinding(@NonNull LinearLayout rootView,
      @NonNull TextView itemDetailsSecondTextView, @NonNull TextView itemDetailsTextView,
      @NonNull ImageView itemIcon, @NonNull TextView itemNameTextView) {
    this.rootView = rootView;
    this.itemDetailsSecondTextView = itemDetailsSecondTextView;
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
  public static ItemIconThreelineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemIconThreelineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here; attaching through the inflater would make it return the parent
    // instead of the layout root that bind expects.
    View root = inflater.inflate(R.layout.item_icon_threeline, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemIconThreelineBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one breaks out and is reported.
    int id;
    missingId: {
      // Each failed lookup breaks out with id set to that ID. For example, for a root where only
      // item_icon is absent, the first two checks pass and the third one breaks.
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

      return new ItemIconThreelineBinding((LinearLayout) rootView, itemDetailsSecondTextView,
          itemDetailsTextView, itemIcon, itemNameTextView);
    }
    // Names the first ID, in name order, that was not found, for example
    // com.milenia.farmsimple:id/item_details_second_text_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

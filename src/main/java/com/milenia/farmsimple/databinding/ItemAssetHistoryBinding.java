/*
 * Binds the item_asset_history layout: a LinearLayout root holding a date text view, a description
 * text view and an image view. inflate creates the tree from the layout resource, and bind finds
 * the three children by id in the order date, description, image before calling the private
 * constructor. Every public field is final and non-null once an instance exists, so code that
 * fills the view can use the fields directly.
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

public final class ItemAssetHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView assetHistoryDateTextView;

  @NonNull
  public final TextView assetHistoryDescriptionTextView;

  @NonNull
  public final ImageView assetHistoryImageView;

  /**
   * Private, so instances come only from bind after every lookup has succeeded.
   */
  private ItemAssetHistoryBinding(@NonNull LinearLayout rootView,
      @NonNull TextView assetHistoryDateTextView,
      @NonNull TextView assetHistoryDescriptionTextView,
      @NonNull ImageView assetHistoryImageView) {
    this.rootView = rootView;
    this.assetHistoryDateTextView = assetHistoryDateTextView;
    this.assetHistoryDescriptionTextView = assetHistoryDescriptionTextView;
    this.assetHistoryImageView = assetHistoryImageView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAssetHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAssetHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_asset_history, parent, false);
    if (attachToParent) {
      // Added after inflation rather than by the inflater; the result is the same child in parent,
      // and bind still receives the inflated root.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAssetHistoryBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.asset_history_date_text_view;
      TextView assetHistoryDateTextView = ViewBindings.findChildViewById(rootView, id);
      if (assetHistoryDateTextView == null) {
        break missingId;
      }

      id = R.id.asset_history_description_text_view;
      TextView assetHistoryDescriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (assetHistoryDescriptionTextView == null) {
        break missingId;
      }

      id = R.id.asset_history_image_view;
      ImageView assetHistoryImageView = ViewBindings.findChildViewById(rootView, id);
      if (assetHistoryImageView == null) {
        break missingId;
      }

      return new ItemAssetHistoryBinding((LinearLayout) rootView, assetHistoryDateTextView,
          assetHistoryDescriptionTextView, assetHistoryImageView);
    }
    // Reached only by a break, so id holds the failed lookup's value; with the date view missing
    // it is asset_history_date_text_view, and the other two are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

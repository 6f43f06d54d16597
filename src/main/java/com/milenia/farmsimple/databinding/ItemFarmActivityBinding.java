/*
 * Binds the item_farm_activity layout to typed fields for one list row: two image views and four
 * text views under a root LinearLayout. inflate creates the view tree and attaches it to a parent
 * only on request, then delegates to bind. bind resolves each child by ID in a fixed order and
 * throws on the first one absent, so a returned binding never holds a null view.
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
 * Its public final fields are set once in the private constructor, and callers write to the views
 * directly.
 */
public final class ItemFarmActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView activityTypeImageView;

  @NonNull
  public final TextView descriptionTextView;

  @NonNull
  public final TextView line1TextView;

  @NonNull
  public final TextView line2TextView;

  @NonNull
  public final TextView line3TextView;

  @NonNull
  public final ImageView statusImageView;

  /**
   * Reachable only through bind, after all six lookups have succeeded.
   */
  private ItemFarmActivityBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView activityTypeImageView, @NonNull TextView descriptionTextView,
      @NonNull TextView line1TextView, @NonNull TextView line2TextView,
      @NonNull TextView line3TextView, @NonNull ImageView statusImageView) {
    this.rootView = rootView;
    this.activityTypeImageView = activityTypeImageView;
    this.descriptionTextView = descriptionTextView;
    this.line1TextView = line1TextView;
    this.line2TextView = line2TextView;
    this.line3TextView = line3TextView;
    this.statusImageView = statusImageView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFarmActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the caller must add getRoot to a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFarmActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false here makes inflate return the new root rather than the
    // parent, which bind needs. The optional attach happens afterwards.
    View root = inflater.inflate(R.layout.item_farm_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFarmActivityBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view ID so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.activity_type_image_view;
      ImageView activityTypeImageView = ViewBindings.findChildViewById(rootView, id);
      if (activityTypeImageView == null) {
        break missingId;
      }

      id = R.id.description_text_view;
      TextView descriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTextView == null) {
        break missingId;
      }

      id = R.id.line1_text_view;
      TextView line1TextView = ViewBindings.findChildViewById(rootView, id);
      if (line1TextView == null) {
        break missingId;
      }

      id = R.id.line2_text_view;
      TextView line2TextView = ViewBindings.findChildViewById(rootView, id);
      if (line2TextView == null) {
        break missingId;
      }

      id = R.id.line3_text_view;
      TextView line3TextView = ViewBindings.findChildViewById(rootView, id);
      if (line3TextView == null) {
        break missingId;
      }

      id = R.id.status_image_view;
      ImageView statusImageView = ViewBindings.findChildViewById(rootView, id);
      if (statusImageView == null) {
        break missingId;
      }

      // This succeeds only if the layout root is a LinearLayout; any other root type throws a
      // ClassCastException.
      return new ItemFarmActivityBinding((LinearLayout) rootView, activityTypeImageView,
          descriptionTextView, line1TextView, line2TextView, line3TextView, statusImageView);
    }
    // This is reached only through a break, so id names the first view that was not found.
    // getResourceName turns it into a readable resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

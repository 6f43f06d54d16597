/*
 * Binds the item_icon_oneline_dragable layout: two ImageViews, dragIcon and itemIcon, and a
 * TextView under a LinearLayout root. inflate builds the view tree and hands the root to bind.
 * bind can also take a root inflated elsewhere; it finds the three children by ID and passes them
 * to the private constructor. Any missing child ends the binding with a NullPointerException
 * naming that ID.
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

public final class ItemIconOnelineDragableBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView dragIcon;

  @NonNull
  public final ImageView itemIcon;

  @NonNull
  public final TextView itemNameTextView;

  private ItemIconOnelineDragableBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView dragIcon, @NonNull ImageView itemIcon,
      @NonNull TextView itemNameTextView) {
    this.rootView = rootView;
    this.dragIcon = dragIcon;
    this.itemIcon = itemIcon;
    this.itemNameTextView = itemNameTextView;
  }

  /**
   * Returns the root typed as LinearLayout, although ViewBinding itself only promises a View.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemIconOnelineDragableBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemIconOnelineDragableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never forwarded to the inflater, so the inflater returns the layout's own
    // root, which bind requires; attaching is done afterwards.
    View root = inflater.inflate(R.layout.item_icon_oneline_dragable, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemIconOnelineDragableBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one breaks out and is reported.
    int id;
    missingId: {
      id = R.id.drag_icon;
      ImageView dragIcon = ViewBindings.findChildViewById(rootView, id);
      if (dragIcon == null) {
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

      // The cast to LinearLayout throws ClassCastException if rootView is some other type, even
      // when all three children were found.
      return new ItemIconOnelineDragableBinding((LinearLayout) rootView, dragIcon, itemIcon,
          itemNameTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the item_twoline_disclosure layout, exposing three TextView children of its root
 * LinearLayout. inflate builds the tree and calls bind, which resolves the three ids in the order
 * activity_select_item, item_subtitle, item_title. The instance is created only after all three
 * are found; the first missing id ends binding with a NullPointerException carrying its resource
 * name.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ItemTwolineDisclosureBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView activitySelectItem;

  @NonNull
  public final TextView itemSubtitle;

  @NonNull
  public final TextView itemTitle;

  private ItemTwolineDisclosureBinding(@NonNull LinearLayout rootView,
      @NonNull TextView activitySelectItem, @NonNull TextView itemSubtitle,
      @NonNull TextView itemTitle) {
    this.rootView = rootView;
    this.activitySelectItem = activitySelectItem;
    this.itemSubtitle = itemSubtitle;
    this.itemTitle = itemTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTwolineDisclosureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTwolineDisclosureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned View is this layout's root rather than parent; parent
    // only supplies layout params.
    View root = inflater.inflate(R.layout.item_twoline_disclosure, parent, false);
    // With attachToParent true, parent must not be null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTwolineDisclosureBinding bind(@NonNull View rootView) {
    // Look up each required child in turn; the first one missing is reported by its id.
    int id;
    // A break out of this block skips the constructor and goes straight to the error path, with id
    // holding the id last tried.
    missingId: {
      id = R.id.activity_select_item;
      TextView activitySelectItem = ViewBindings.findChildViewById(rootView, id);
      if (activitySelectItem == null) {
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

      // The cast requires the layout's root to be a LinearLayout.
      return new ItemTwolineDisclosureBinding((LinearLayout) rootView, activitySelectItem,
          itemSubtitle, itemTitle);
    }
    // For example, if only item_subtitle is absent, activity_select_item was found first, id then
    // holds item_subtitle, and that name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

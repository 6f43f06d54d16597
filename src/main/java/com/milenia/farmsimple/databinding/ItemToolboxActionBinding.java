/*
 * Wraps the item_toolbox_action layout, giving typed access to six TextView children of its root
 * LinearLayout. Both inflate overloads end in bind, which is also the entry point for a view that
 * was inflated elsewhere. bind resolves the six ids one by one and constructs the instance only
 * after all are found. The first lookup that fails stops the rest and turns into a
 * NullPointerException naming that id.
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

public final class ItemToolboxActionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView itemDateTextView;

  @NonNull
  public final TextView itemDetailsSecondTextView;

  @NonNull
  public final TextView itemDetailsTextView;

  @NonNull
  public final TextView itemNumberTextView;

  @NonNull
  public final TextView itemSelectItem;

  @NonNull
  public final TextView itemTitleTextView;

  private ItemToolboxActionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView itemDateTextView, @NonNull TextView itemDetailsSecondTextView,
      @NonNull TextView itemDetailsTextView, @NonNull TextView itemNumberTextView,
      @NonNull TextView itemSelectItem, @NonNull TextView itemTitleTextView) {
    this.rootView = rootView;
    this.itemDateTextView = itemDateTextView;
    this.itemDetailsSecondTextView = itemDetailsSecondTextView;
    this.itemDetailsTextView = itemDetailsTextView;
    this.itemNumberTextView = itemNumberTextView;
    this.itemSelectItem = itemSelectItem;
    this.itemTitleTextView = itemTitleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemToolboxActionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemToolboxActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is kept false here so the method always has the layout's own root to bind,
    // whatever is passed for parent.
    View root = inflater.inflate(R.layout.item_toolbox_action, parent, false);
    // Attaching is done by hand after inflation; a null parent with attachToParent true throws
    // NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the root of an inflated item_toolbox_action layout, or the cast and lookups
   * below fail.
   */
  @NonNull
  public static ItemToolboxActionBinding bind(@NonNull View rootView) {
    // Look up each required child in turn; the first one missing is reported by its id.
    int id;
    // Lookups run in the order written and stop at the first null, so with several ids absent only
    // the earliest is reported; for example, missing both item_number_text_view and
    // item_title_text_view names item_number_text_view.
    missingId: {
      id = R.id.item_date_text_view;
      TextView itemDateTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemDateTextView == null) {
        break missingId;
      }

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

      id = R.id.item_number_text_view;
      TextView itemNumberTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemNumberTextView == null) {
        break missingId;
      }

      id = R.id.item_select_item;
      TextView itemSelectItem = ViewBindings.findChildViewById(rootView, id);
      if (itemSelectItem == null) {
        break missingId;
      }

      id = R.id.item_title_text_view;
      TextView itemTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemTitleTextView == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order exactly, since all six share the
      // TextView type and a swap would still compile.
      return new ItemToolboxActionBinding((LinearLayout) rootView, itemDateTextView,
          itemDetailsSecondTextView, itemDetailsTextView, itemNumberTextView, itemSelectItem,
          itemTitleTextView);
    }
    // id was last set by the failing lookup, so its resource name identifies that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

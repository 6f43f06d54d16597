/*
 * Wraps the item_title_edit_text layout, exposing a TextView and an EditText alongside the root
 * LinearLayout. The inflate overloads create the tree from that layout and pass the root to bind.
 * bind checks the two children in order and builds the instance only when both are present;
 * otherwise it throws naming the first missing id.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ItemTitleEditTextBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView itemTitle;

  @NonNull
  public final EditText itemTraitEditText;

  private ItemTitleEditTextBinding(@NonNull LinearLayout rootView, @NonNull TextView itemTitle,
      @NonNull EditText itemTraitEditText) {
    this.rootView = rootView;
    this.itemTitle = itemTitle;
    this.itemTraitEditText = itemTraitEditText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTitleEditTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTitleEditTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returning the inflated root rather than parent depends on attachToRoot being false; parent,
    // if given, only shapes the root's layout params.
    View root = inflater.inflate(R.layout.item_title_edit_text, parent, false);
    // Needs a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTitleEditTextBinding bind(@NonNull View rootView) {
    // Look up each required child in turn; the first one missing is reported by its id.
    int id;
    missingId: {
      id = R.id.item_title;
      TextView itemTitle = ViewBindings.findChildViewById(rootView, id);
      if (itemTitle == null) {
        break missingId;
      }

      id = R.id.item_trait_edit_text;
      // The lookup is generic, so if the view with this id is not an EditText, the assignment
      // throws ClassCastException rather than returning null.
      EditText itemTraitEditText = ViewBindings.findChildViewById(rootView, id);
      if (itemTraitEditText == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new ItemTitleEditTextBinding((LinearLayout) rootView, itemTitle, itemTraitEditText);
    }
    // id holds whichever lookup failed: item_title if the first was missing, item_trait_edit_text
    // otherwise.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

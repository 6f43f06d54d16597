/*
 * Gives typed access to the thirteen required views of the item_induction_entry layout under a
 * LinearLayout root. Those views are one CheckBox, six TextViews, one EditText and five nested
 * LinearLayouts. Each inflate overload inflates the layout and passes its root to bind. bind looks
 * up every child by id and calls the private constructor only after all of them are found, so
 * every public field on an instance is non-null. The nested LinearLayouts are children found by id
 * and are not the root itself.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ItemInductionEntryBinding implements ViewBinding {
  /**
   * This is the root handed to bind and returned by getRoot. It is separate from the five
   * LinearLayout fields below.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox itemCheckbox;

  @NonNull
  public final TextView itemCheckboxTitle;

  @NonNull
  public final TextView itemDateTextView;

  @NonNull
  public final TextView itemDateTitle;

  @NonNull
  public final EditText itemEditText;

  @NonNull
  public final TextView itemHeaderView;

  @NonNull
  public final TextView itemTextView;

  @NonNull
  public final TextView itemTitle;

  /**
   * The five LinearLayout fields are looked up among the root's descendants. The root itself never
   * fills one of them.
   */
  @NonNull
  public final LinearLayout layoutCheckbox;

  @NonNull
  public final LinearLayout layoutDateEntry;

  @NonNull
  public final LinearLayout layoutEditText;

  @NonNull
  public final LinearLayout layoutHeaderView;

  @NonNull
  public final LinearLayout layoutTextView;

  /**
   * This constructor is private and takes all thirteen children plus the root. bind is the only
   * caller, and it calls the constructor only when every argument is non-null.
   */
  private ItemInductionEntryBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox itemCheckbox, @NonNull TextView itemCheckboxTitle,
      @NonNull TextView itemDateTextView, @NonNull TextView itemDateTitle,
      @NonNull EditText itemEditText, @NonNull TextView itemHeaderView,
      @NonNull TextView itemTextView, @NonNull TextView itemTitle,
      @NonNull LinearLayout layoutCheckbox, @NonNull LinearLayout layoutDateEntry,
      @NonNull LinearLayout layoutEditText, @NonNull LinearLayout layoutHeaderView,
      @NonNull LinearLayout layoutTextView) {
    this.rootView = rootView;
    this.itemCheckbox = itemCheckbox;
    this.itemCheckboxTitle = itemCheckboxTitle;
    this.itemDateTextView = itemDateTextView;
    this.itemDateTitle = itemDateTitle;
    this.itemEditText = itemEditText;
    this.itemHeaderView = itemHeaderView;
    this.itemTextView = itemTextView;
    this.itemTitle = itemTitle;
    this.layoutCheckbox = layoutCheckbox;
    this.layoutDateEntry = layoutDateEntry;
    this.layoutEditText = layoutEditText;
    this.layoutHeaderView = layoutHeaderView;
    this.layoutTextView = layoutTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemInductionEntryBinding inflate(@NonNull LayoutInflater inflater) {
    // The view is inflated without a parent. It stays detached, and its root layout attributes are
    // not resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemInductionEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater, so the inflater returns the new item rather
    // than the parent.
    View root = inflater.inflate(R.layout.item_induction_entry, parent, false);
    if (attachToParent) {
      // Asking to attach with a null parent fails here.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The thirteen lookups run in the order below, and only the first missing one is named, e.g.
   * "com.milenia.farmsimple:id/layout_header_view".
   */
  @NonNull
  public static ItemInductionEntryBinding bind(@NonNull View rootView) {
    // The first missing child breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.item_checkbox;
      // The lookup only searches beneath the root. If rootView is not a ViewGroup, every lookup
      // returns null, and the error names item_checkbox because it is checked first.
      CheckBox itemCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (itemCheckbox == null) {
        break missingId;
      }

      id = R.id.item_checkbox_title;
      TextView itemCheckboxTitle = ViewBindings.findChildViewById(rootView, id);
      if (itemCheckboxTitle == null) {
        break missingId;
      }

      id = R.id.item_date_text_view;
      TextView itemDateTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemDateTextView == null) {
        break missingId;
      }

      id = R.id.item_date_title;
      TextView itemDateTitle = ViewBindings.findChildViewById(rootView, id);
      if (itemDateTitle == null) {
        break missingId;
      }

      id = R.id.item_edit_text;
      // If the view with this id is a plain TextView rather than an EditText, the assignment
      // throws a ClassCastException instead of the missing-view error.
      EditText itemEditText = ViewBindings.findChildViewById(rootView, id);
      if (itemEditText == null) {
        break missingId;
      }

      id = R.id.item_header_view;
      TextView itemHeaderView = ViewBindings.findChildViewById(rootView, id);
      if (itemHeaderView == null) {
        break missingId;
      }

      id = R.id.item_text_view;
      TextView itemTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemTextView == null) {
        break missingId;
      }

      id = R.id.item_title;
      // Example: if the first seven children exist and item_title is absent, the loop stops after
      // seven successful lookups and the message ends in "id/item_title".
      TextView itemTitle = ViewBindings.findChildViewById(rootView, id);
      if (itemTitle == null) {
        break missingId;
      }

      id = R.id.layout_checkbox;
      // When two children share an id, the one found first in child order is used.
      LinearLayout layoutCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (layoutCheckbox == null) {
        break missingId;
      }

      id = R.id.layout_date_entry;
      LinearLayout layoutDateEntry = ViewBindings.findChildViewById(rootView, id);
      if (layoutDateEntry == null) {
        break missingId;
      }

      id = R.id.layout_edit_text;
      // Example: if every child before this one resolves and layout_edit_text is missing, id is
      // left as R.id.layout_edit_text. The message ends in "id/layout_edit_text".
      LinearLayout layoutEditText = ViewBindings.findChildViewById(rootView, id);
      if (layoutEditText == null) {
        break missingId;
      }

      id = R.id.layout_header_view;
      LinearLayout layoutHeaderView = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeaderView == null) {
        break missingId;
      }

      id = R.id.layout_text_view;
      LinearLayout layoutTextView = ViewBindings.findChildViewById(rootView, id);
      if (layoutTextView == null) {
        break missingId;
      }

      // The root is cast only after all thirteen lookups have passed. A root that is not a
      // LinearLayout throws a ClassCastException here rather than a missing-view error.
      return new ItemInductionEntryBinding((LinearLayout) rootView, itemCheckbox,
          itemCheckboxTitle, itemDateTextView, itemDateTitle, itemEditText, itemHeaderView,
          itemTextView, itemTitle, layoutCheckbox, layoutDateEntry, layoutEditText,
          layoutHeaderView, layoutTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // bind never returns a partly filled binding. A missing child always ends in this
    // NullPointerException.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

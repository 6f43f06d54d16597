/*
 * Gives typed access to the item_checklist_entry layout, which contains a check box, an edit text,
 * two text views and two inner LinearLayouts under a LinearLayout root. The inner LinearLayouts
 * are bound as fields too, so callers can reach those containers as well as the widgets. bind
 * makes six lookups before the constructor runs, and any missing view aborts with a
 * NullPointerException naming it. Once an instance exists, every field is non-null.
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

public final class ItemChecklistEntryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Bound from R.id.item_checkbox, an id distinct from the item_check_box used by the other check
   * box bindings.
   */
  @NonNull
  public final CheckBox itemCheckbox;

  @NonNull
  public final TextView itemCheckboxTitle;

  @NonNull
  public final EditText itemEditText;

  @NonNull
  public final TextView itemTitle;

  @NonNull
  public final LinearLayout layoutCheckbox;

  @NonNull
  public final LinearLayout layoutEditText;

  /**
   * Seven parameters: the root plus the six children, in the same order bind looks them up.
   */
  private ItemChecklistEntryBinding(@NonNull LinearLayout rootView, @NonNull CheckBox itemCheckbox,
      @NonNull TextView itemCheckboxTitle, @NonNull EditText itemEditText,
      @NonNull TextView itemTitle, @NonNull LinearLayout layoutCheckbox,
      @NonNull LinearLayout layoutEditText) {
    this.rootView = rootView;
    this.itemCheckbox = itemCheckbox;
    this.itemCheckboxTitle = itemCheckboxTitle;
    this.itemEditText = itemEditText;
    this.itemTitle = itemTitle;
    this.layoutCheckbox = layoutCheckbox;
    this.layoutEditText = layoutEditText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChecklistEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChecklistEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_checklist_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChecklistEntryBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.item_checkbox;
      CheckBox itemCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (itemCheckbox == null) {
        break missingId;
      }

      id = R.id.item_checkbox_title;
      TextView itemCheckboxTitle = ViewBindings.findChildViewById(rootView, id);
      if (itemCheckboxTitle == null) {
        break missingId;
      }

      id = R.id.item_edit_text;
      // A view with this id that is not an EditText would throw ClassCastException at this
      // assignment instead of taking the null branch.
      EditText itemEditText = ViewBindings.findChildViewById(rootView, id);
      if (itemEditText == null) {
        break missingId;
      }

      id = R.id.item_title;
      TextView itemTitle = ViewBindings.findChildViewById(rootView, id);
      if (itemTitle == null) {
        break missingId;
      }

      id = R.id.layout_checkbox;
      // The LinearLayout fields are found like any other child, so they must sit below the root;
      // the root itself cannot satisfy these lookups.
      LinearLayout layoutCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (layoutCheckbox == null) {
        break missingId;
      }

      id = R.id.layout_edit_text;
      LinearLayout layoutEditText = ViewBindings.findChildViewById(rootView, id);
      if (layoutEditText == null) {
        break missingId;
      }

      return new ItemChecklistEntryBinding((LinearLayout) rootView, itemCheckbox, itemCheckboxTitle,
          itemEditText, itemTitle, layoutCheckbox, layoutEditText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

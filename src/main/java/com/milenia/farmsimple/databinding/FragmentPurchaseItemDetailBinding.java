/*
 * Binds the purchase item detail layout, whose root is a ScrollView, to typed fields. These cover
 * the category labels, the name, quantity and cost code inputs, and a status icon and text.
 * inflate builds the tree and calls bind. bind finds each child by ID in a fixed order and only
 * then constructs the binding, so an instance always holds every view. The first absent child
 * stops the search with an exception that names its ID.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentPurchaseItemDetailBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView categoryTextView;

  @NonNull
  public final TextView categoryTitleTextView;

  @NonNull
  public final EditText itemCostCodeEditText;

  @NonNull
  public final EditText itemNameEditText;

  @NonNull
  public final EditText itemQuantityEditText;

  @NonNull
  public final ImageView statusImageView;

  @NonNull
  public final TextView textViewStatus;

  /**
   * Private, so instances come only from bind, after all seven children were found.
   */
  private FragmentPurchaseItemDetailBinding(@NonNull ScrollView rootView,
      @NonNull TextView categoryTextView, @NonNull TextView categoryTitleTextView,
      @NonNull EditText itemCostCodeEditText, @NonNull EditText itemNameEditText,
      @NonNull EditText itemQuantityEditText, @NonNull ImageView statusImageView,
      @NonNull TextView textViewStatus) {
    this.rootView = rootView;
    this.categoryTextView = categoryTextView;
    this.categoryTitleTextView = categoryTitleTextView;
    this.itemCostCodeEditText = itemCostCodeEditText;
    this.itemNameEditText = itemNameEditText;
    this.itemQuantityEditText = itemQuantityEditText;
    this.statusImageView = statusImageView;
    this.textViewStatus = textViewStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPurchaseItemDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent leaves the root without parent layout params and unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPurchaseItemDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater. parent is used only for layout params, and addView
    // attaches the root when asked, which requires a non-null parent whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.fragment_purchase_item_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPurchaseItemDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is overwritten just before each lookup, so after a break it holds the failing ID. For
    // example, if status_image_view is absent, textViewStatus is never searched, and the message
    // names status_image_view.
    missingId: {
      id = R.id.category_text_view;
      // The result is assigned to the declared type, so a view found under this ID but of another
      // class throws ClassCastException here rather than reaching the break.
      TextView categoryTextView = ViewBindings.findChildViewById(rootView, id);
      if (categoryTextView == null) {
        break missingId;
      }

      id = R.id.category_title_text_view;
      TextView categoryTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (categoryTitleTextView == null) {
        break missingId;
      }

      id = R.id.item_cost_code_edit_text;
      EditText itemCostCodeEditText = ViewBindings.findChildViewById(rootView, id);
      if (itemCostCodeEditText == null) {
        break missingId;
      }

      id = R.id.item_name_edit_text;
      EditText itemNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (itemNameEditText == null) {
        break missingId;
      }

      id = R.id.item_quantity_edit_text;
      EditText itemQuantityEditText = ViewBindings.findChildViewById(rootView, id);
      if (itemQuantityEditText == null) {
        break missingId;
      }

      id = R.id.status_image_view;
      ImageView statusImageView = ViewBindings.findChildViewById(rootView, id);
      if (statusImageView == null) {
        break missingId;
      }

      id = R.id.textViewStatus;
      TextView textViewStatus = ViewBindings.findChildViewById(rootView, id);
      if (textViewStatus == null) {
        break missingId;
      }

      // The ScrollView cast happens only here, after all lookups, so a missing child is reported
      // before a root of the wrong type raises ClassCastException.
      return new FragmentPurchaseItemDetailBinding((ScrollView) rootView, categoryTextView,
          categoryTitleTextView, itemCostCodeEditText, itemNameEditText, itemQuantityEditText,
          statusImageView, textViewStatus);
    }
    // Turns the numeric ID into its package:type/entry name, so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the views of the item_icon_fourline_titles layout to typed fields, so callers reach them
 * without doing their own lookups. Both inflate overloads build the layout from resources and hand
 * its root to bind. bind can also take a root that was inflated elsewhere. It resolves thirteen
 * child views by ID and passes them, with the root, to the private constructor. Either path gives
 * a binding whose references are all non-null, or a NullPointerException naming the first ID not
 * found.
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
 * Holds one final reference per required view. The constructor is private, so instances come only
 * from bind, and a binding never exists with one of its views missing.
 */
public final class ItemIconFourlineTitlesBinding implements ViewBinding {
  /**
   * The root handed to bind and returned by getRoot; it must be a LinearLayout because bind casts
   * it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView itemDetailsHeaderTextView;

  @NonNull
  public final TextView itemDetailsSecondHeaderTextView;

  /**
   * The second, split and third groups each have a LinearLayout, a header TextView and a text
   * TextView. bind looks up all nine by their own IDs, so one missing view in any group fails the
   * whole binding.
   */
  @NonNull
  public final LinearLayout itemDetailsSecondLinearLayout;

  @NonNull
  public final TextView itemDetailsSecondTextView;

  @NonNull
  public final TextView itemDetailsSplitHeaderTextView;

  @NonNull
  public final LinearLayout itemDetailsSplitLinearLayout;

  @NonNull
  public final TextView itemDetailsSplitTextView;

  @NonNull
  public final TextView itemDetailsTextView;

  @NonNull
  public final TextView itemDetailsThirdHeaderTextView;

  @NonNull
  public final LinearLayout itemDetailsThirdLinearLayout;

  @NonNull
  public final TextView itemDetailsThirdTextView;

  @NonNull
  public final ImageView itemIcon;

  @NonNull
  public final TextView itemNameTextView;

  /**
   * Only stores its arguments; bind has already checked each one for null, so the checks are not
   * repeated here.
   */
  private ItemIconFourlineTitlesBinding(@NonNull LinearLayout rootView,
      @NonNull TextView itemDetailsHeaderTextView,
      @NonNull TextView itemDetailsSecondHeaderTextView,
      @NonNull LinearLayout itemDetailsSecondLinearLayout,
      @NonNull TextView itemDetailsSecondTextView,
      @NonNull TextView itemDetailsSplitHeaderTextView,
      @NonNull LinearLayout itemDetailsSplitLinearLayout,
      @NonNull TextView itemDetailsSplitTextView, @NonNull TextView itemDetailsTextView,
      @NonNull TextView itemDetailsThirdHeaderTextView,
      @NonNull LinearLayout itemDetailsThirdLinearLayout,
      @NonNull TextView itemDetailsThirdTextView, @NonNull ImageView itemIcon,
      @NonNull TextView itemNameTextView) {
    this.rootView = rootView;
    this.itemDetailsHeaderTextView = itemDetailsHeaderTextView;
    this.itemDetailsSecondHeaderTextView = itemDetailsSecondHeaderTextView;
    this.itemDetailsSecondLinearLayout = itemDetailsSecondLinearLayout;
    this.itemDetailsSecondTextView = itemDetailsSecondTextView;
    this.itemDetailsSplitHeaderTextView = itemDetailsSplitHeaderTextView;
    this.itemDetailsSplitLinearLayout = itemDetailsSplitLinearLayout;
    this.itemDetailsSplitTextView = itemDetailsSplitTextView;
    this.itemDetailsTextView = itemDetailsTextView;
    this.itemDetailsThirdHeaderTextView = itemDetailsThirdHeaderTextView;
    this.itemDetailsThirdLinearLayout = itemDetailsThirdLinearLayout;
    this.itemDetailsThirdTextView = itemDetailsThirdTextView;
    this.itemIcon = itemIcon;
    this.itemNameTextView = itemNameTextView;
  }

  /**
   * Returns the same object passed to bind, typed as LinearLayout rather than the plain View that
   * ViewBinding declares.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): the root gets no layout params from a parent and is
   * left unattached, so the caller must add it itself.
   */
  @NonNull
  public static ItemIconFourlineTitlesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemIconFourlineTitlesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false even when asked to attach, because LayoutInflater would
    // then return the parent instead of the new root, and bind needs the root. The parent is still
    // passed so the root's layout params are generated for it.
    View root = inflater.inflate(R.layout.item_icon_fourline_titles, parent, false);
    // Attaching is done by hand here; a true flag needs a non-null parent, since addView is called
    // on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // The lookups run after any attach, so if a view is missing the exception is thrown with the
    // root already added to the parent.
    return bind(root);
  }

  /**
   * Searches the views below rootView with ViewBindings.findChildViewById, one ID at a time, in
   * the order the fields are listed.
   */
  @NonNull
  public static ItemIconFourlineTitlesBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one breaks out and is reported.
    int id;
    missingId: {
      // id is assigned before each lookup so that, after a break, it still holds the ID that
      // failed.
      id = R.id.item_details_header_text_view;
      TextView itemDetailsHeaderTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailsHeaderTextView == null) {
        break missingId;
      }

      id = R.id.item_details_second_header_text_view;
      TextView itemDetailsSecondHeaderTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailsSecondHeaderTextView == null) {
        break missingId;
      }

      id = R.id.item_details_second_linear_layout;
      LinearLayout itemDetailsSecondLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailsSecondLinearLayout == null) {
        break missingId;
      }

      id = R.id.item_details_second_text_view;
      TextView itemDetailsSecondTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailsSecondTextView == null) {
        break missingId;
      }

      id = R.id.item_details_split_header_text_view;
      TextView itemDetailsSplitHeaderTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailsSplitHeaderTextView == null) {
        break missingId;
      }

      id = R.id.item_details_split_linear_layout;
      LinearLayout itemDetailsSplitLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailsSplitLinearLayout == null) {
        break missingId;
      }

      id = R.id.item_details_split_text_view;
      TextView itemDetailsSplitTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailsSplitTextView == null) {
        break missingId;
      }

      id = R.id.item_details_text_view;
      TextView itemDetailsTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailsTextView == null) {
        break missingId;
      }

      id = R.id.item_details_third_header_text_view;
      TextView itemDetailsThirdHeaderTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailsThirdHeaderTextView == null) {
        break missingId;
      }

      id = R.id.item_details_third_linear_layout;
      LinearLayout itemDetailsThirdLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailsThirdLinearLayout == null) {
        break missingId;
      }

      id = R.id.item_details_third_text_view;
      TextView itemDetailsThirdTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemDetailsThirdTextView == null) {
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

      // The cast needs rootView to be a LinearLayout; any other view type throws
      // ClassCastException here, after all thirteen lookups have passed.
      return new ItemIconFourlineTitlesBinding((LinearLayout) rootView, itemDetailsHeaderTextView,
          itemDetailsSecondHeaderTextView, itemDetailsSecondLinearLayout, itemDetailsSecondTextView,
          itemDetailsSplitHeaderTextView, itemDetailsSplitLinearLayout, itemDetailsSplitTextView,
          itemDetailsTextView, itemDetailsThirdHeaderTextView, itemDetailsThirdLinearLayout,
          itemDetailsThirdTextView, itemIcon, itemNameTextView);
    }
    // Only a break reaches this line, so id is the unresolved ID. The message uses the full
    // resource name, for example com.milenia.farmsimple:id/item_icon.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partial binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

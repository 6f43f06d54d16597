/*
 * Binds the item_job_category_detail layout to typed fields: a LinearLayout row with an icon, a
 * title and four title/detail text pairs. The third and fourth pairs each also have a LinearLayout
 * bound under its own ID. inflate creates the view tree and passes its root to bind, which looks
 * up all twelve children by ID and stores them next to the root. The lookups run in a fixed order,
 * and the first one that fails stops the whole bind with an exception naming that ID, so no partly
 * bound instance is returned.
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

public final class ItemJobCategoryDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView itemIcon;

  @NonNull
  public final TextView itemLine1Detail;

  @NonNull
  public final TextView itemLine1Title;

  @NonNull
  public final TextView itemLine2Detail;

  @NonNull
  public final TextView itemLine2Title;

  @NonNull
  public final TextView itemLine3Detail;

  /**
   * Typed as LinearLayout, so the view carrying item_line_3_layout must be a LinearLayout or a
   * subclass, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final LinearLayout itemLine3Layout;

  @NonNull
  public final TextView itemLine3Title;

  @NonNull
  public final TextView itemLine4Detail;

  /**
   * Same type rule as itemLine3Layout, applied to the view with ID item_line_4_layout.
   */
  @NonNull
  public final LinearLayout itemLine4Layout;

  @NonNull
  public final TextView itemLine4Title;

  @NonNull
  public final TextView itemTitle;

  private ItemJobCategoryDetailBinding(@NonNull LinearLayout rootView, @NonNull ImageView itemIcon,
      @NonNull TextView itemLine1Detail, @NonNull TextView itemLine1Title,
      @NonNull TextView itemLine2Detail, @NonNull TextView itemLine2Title,
      @NonNull TextView itemLine3Detail, @NonNull LinearLayout itemLine3Layout,
      @NonNull TextView itemLine3Title, @NonNull TextView itemLine4Detail,
      @NonNull LinearLayout itemLine4Layout, @NonNull TextView itemLine4Title,
      @NonNull TextView itemTitle) {
    this.rootView = rootView;
    this.itemIcon = itemIcon;
    this.itemLine1Detail = itemLine1Detail;
    this.itemLine1Title = itemLine1Title;
    this.itemLine2Detail = itemLine2Detail;
    this.itemLine2Title = itemLine2Title;
    this.itemLine3Detail = itemLine3Detail;
    this.itemLine3Layout = itemLine3Layout;
    this.itemLine3Title = itemLine3Title;
    this.itemLine4Detail = itemLine4Detail;
    this.itemLine4Layout = itemLine4Layout;
    this.itemLine4Title = itemLine4Title;
    this.itemTitle = itemTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemJobCategoryDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment; the root then gets no layout parameters from
    // a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemJobCategoryDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout root even when attaching; with true the
    // inflater would hand back the parent, and bind would search the wrong tree.
    View root = inflater.inflate(R.layout.item_job_category_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemJobCategoryDetailBinding bind(@NonNull View rootView) {
    // Tracks the lookup in progress; a break jumps past the return with id still set to the child
    // that failed.
    int id;
    // The labelled block lets each failed check leave with a single break instead of repeating the
    // exception code twelve times.
    missingId: {
      id = R.id.item_icon;
      ImageView itemIcon = ViewBindings.findChildViewById(rootView, id);
      if (itemIcon == null) {
        break missingId;
      }

      // The checks follow the alphabetical order of the ID names, so if both item_line_3_layout
      // and item_title were absent, the message would name item_line_3_layout, the earlier one.
      id = R.id.item_line_1_detail;
      TextView itemLine1Detail = ViewBindings.findChildViewById(rootView, id);
      if (itemLine1Detail == null) {
        break missingId;
      }

      id = R.id.item_line_1_title;
      TextView itemLine1Title = ViewBindings.findChildViewById(rootView, id);
      if (itemLine1Title == null) {
        break missingId;
      }

      id = R.id.item_line_2_detail;
      TextView itemLine2Detail = ViewBindings.findChildViewById(rootView, id);
      if (itemLine2Detail == null) {
        break missingId;
      }

      id = R.id.item_line_2_title;
      TextView itemLine2Title = ViewBindings.findChildViewById(rootView, id);
      if (itemLine2Title == null) {
        break missingId;
      }

      id = R.id.item_line_3_detail;
      TextView itemLine3Detail = ViewBindings.findChildViewById(rootView, id);
      if (itemLine3Detail == null) {
        break missingId;
      }

      id = R.id.item_line_3_layout;
      LinearLayout itemLine3Layout = ViewBindings.findChildViewById(rootView, id);
      if (itemLine3Layout == null) {
        break missingId;
      }

      id = R.id.item_line_3_title;
      TextView itemLine3Title = ViewBindings.findChildViewById(rootView, id);
      if (itemLine3Title == null) {
        break missingId;
      }

      id = R.id.item_line_4_detail;
      TextView itemLine4Detail = ViewBindings.findChildViewById(rootView, id);
      if (itemLine4Detail == null) {
        break missingId;
      }

      id = R.id.item_line_4_layout;
      LinearLayout itemLine4Layout = ViewBindings.findChildViewById(rootView, id);
      if (itemLine4Layout == null) {
        break missingId;
      }

      id = R.id.item_line_4_title;
      TextView itemLine4Title = ViewBindings.findChildViewById(rootView, id);
      if (itemLine4Title == null) {
        break missingId;
      }

      id = R.id.item_title;
      TextView itemTitle = ViewBindings.findChildViewById(rootView, id);
      if (itemTitle == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeeded; the cast requires the layout root to be a
      // LinearLayout.
      return new ItemJobCategoryDetailBinding((LinearLayout) rootView, itemIcon, itemLine1Detail,
          itemLine1Title, itemLine2Detail, itemLine2Title, itemLine3Detail, itemLine3Layout,
          itemLine3Title, itemLine4Detail, itemLine4Layout, itemLine4Title, itemTitle);
    }
    // The resource name is resolved only on failure, giving a readable package:id/entry string
    // instead of the raw integer ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

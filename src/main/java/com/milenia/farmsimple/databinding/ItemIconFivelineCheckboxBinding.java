package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/**
 * A view binding used to represent one list item with a header, an icon, a title, four subtitles,
 * a status icon and a checkbox.
 */
public final class ItemIconFivelineCheckboxBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /** The header label for the item. */
  @NonNull
  public final TextView headerId;

  /** The layout that holds the header of the item. */
  @NonNull
  public final LinearLayout headerView;

  /** A checkbox for selecting the item. */
  @NonNull
  public final CheckBox itemCheckBox;

  /** An icon associated with the main objective of the item. */
  @NonNull
  public final ImageView itemIcon;

  /** A status icon for the item. */
  @NonNull
  public final ImageView itemStatusIcon;

  /** The first subtitle of the item. */
  @NonNull
  public final TextView itemSubtitle1;

  /** The second subtitle of the item. */
  @NonNull
  public final TextView itemSubtitle2;

  /** The third subtitle of the item. */
  @NonNull
  public final TextView itemSubtitle3;

  /** The fourth subtitle of the item. */
  @NonNull
  public final TextView itemSubtitle4;

  /** The title of the item. */
  @NonNull
  public final TextView itemTitle;

  /**
   * Eleven views are passed positionally. Seven are TextViews, so a swapped argument compiles and
   * shows text in the wrong place.
   */
  private ItemIconFivelineCheckboxBinding(@NonNull LinearLayout rootView,
      @NonNull TextView headerId, @NonNull LinearLayout headerView,
      @NonNull CheckBox itemCheckBox, @NonNull ImageView itemIcon,
      @NonNull ImageView itemStatusIcon, @NonNull TextView itemSubtitle1,
      @NonNull TextView itemSubtitle2, @NonNull TextView itemSubtitle3,
      @NonNull TextView itemSubtitle4, @NonNull TextView itemTitle) {
    this.rootView = rootView;
    this.headerId = headerId;
    this.headerView = headerView;
    this.itemCheckBox = itemCheckBox;
    this.itemIcon = itemIcon;
    this.itemStatusIcon = itemStatusIcon;
    this.itemSubtitle1 = itemSubtitle1;
    this.itemSubtitle2 = itemSubtitle2;
    this.itemSubtitle3 = itemSubtitle3;
    this.itemSubtitle4 = itemSubtitle4;
    this.itemTitle = itemTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemIconFivelineCheckboxBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root detached and drops its XML layout_ attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemIconFivelineCheckboxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout root rather than parent. With
    // attachToParent true, parent must not be null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.item_icon_fiveline_checkbox, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemIconFivelineCheckboxBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view ID so a missing view can be reported by name.
    int id;
    // Lookups stop at the first missing view. Its name is the one reported even when later views
    // are also absent.
    missingId: {
      id = R.id.header_id;
      TextView headerId = ViewBindings.findChildViewById(rootView, id);
      if (headerId == null) {
        break missingId;
      }

      id = R.id.header_view;
      // headerView must be a LinearLayout. Any other view with this ID throws ClassCastException
      // here instead of reaching the missing-view report.
      LinearLayout headerView = ViewBindings.findChildViewById(rootView, id);
      if (headerView == null) {
        break missingId;
      }

      // Only descendants of rootView are searched, so a checkbox elsewhere with the same ID is not
      // picked up.
      id = R.id.item_check_box;
      CheckBox itemCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (itemCheckBox == null) {
        break missingId;
      }

      id = R.id.item_icon;
      ImageView itemIcon = ViewBindings.findChildViewById(rootView, id);
      if (itemIcon == null) {
        break missingId;
      }

      id = R.id.item_status_icon;
      ImageView itemStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (itemStatusIcon == null) {
        break missingId;
      }

      id = R.id.item_subtitle_1;
      TextView itemSubtitle1 = ViewBindings.findChildViewById(rootView, id);
      if (itemSubtitle1 == null) {
        break missingId;
      }

      id = R.id.item_subtitle_2;
      TextView itemSubtitle2 = ViewBindings.findChildViewById(rootView, id);
      if (itemSubtitle2 == null) {
        break missingId;
      }

      id = R.id.item_subtitle_3;
      TextView itemSubtitle3 = ViewBindings.findChildViewById(rootView, id);
      if (itemSubtitle3 == null) {
        break missingId;
      }

      id = R.id.item_subtitle_4;
      TextView itemSubtitle4 = ViewBindings.findChildViewById(rootView, id);
      if (itemSubtitle4 == null) {
        break missingId;
      }

      id = R.id.item_title;
      TextView itemTitle = ViewBindings.findChildViewById(rootView, id);
      if (itemTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the item_icon_fiveline_checkbox root is not a LinearLayout.
      return new ItemIconFivelineCheckboxBinding((LinearLayout) rootView, headerId, headerView,
          itemCheckBox, itemIcon, itemStatusIcon, itemSubtitle1, itemSubtitle2, itemSubtitle3,
          itemSubtitle4, itemTitle);
    }
    // Converts the ID into its package:type/name form for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

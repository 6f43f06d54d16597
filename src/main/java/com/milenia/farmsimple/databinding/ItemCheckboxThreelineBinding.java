/*
 * Binds the item_checkbox_threeline layout, a LinearLayout root with a check box, a title and two
 * subtitle lines, to final fields. inflate turns the layout resource into views and passes the
 * root to bind. bind finds the four children by id and throws if any is absent, so holders of an
 * instance never need null checks. getRoot returns the same LinearLayout that was passed to bind.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ItemCheckboxThreelineBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found through R.id.item_check_box, an id shared with ItemCheckboxTwolineBinding and
   * ItemActivityTwolineBinding.
   */
  @NonNull
  public final CheckBox itemCheckBox;

  @NonNull
  public final TextView itemSubtitle;

  @NonNull
  public final TextView itemSubtitle2;

  @NonNull
  public final TextView itemTitle;

  private ItemCheckboxThreelineBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox itemCheckBox, @NonNull TextView itemSubtitle,
      @NonNull TextView itemSubtitle2, @NonNull TextView itemTitle) {
    this.rootView = rootView;
    this.itemCheckBox = itemCheckBox;
    this.itemSubtitle = itemSubtitle;
    this.itemSubtitle2 = itemSubtitle2;
    this.itemTitle = itemTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCheckboxThreelineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCheckboxThreelineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_checkbox_threeline, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCheckboxThreelineBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.item_check_box;
      CheckBox itemCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (itemCheckBox == null) {
        break missingId;
      }

      id = R.id.item_subtitle;
      TextView itemSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (itemSubtitle == null) {
        break missingId;
      }

      // The id constant is item_subtitle_2, with an underscore before the digit, while the field
      // is named itemSubtitle2.
      id = R.id.item_subtitle_2;
      TextView itemSubtitle2 = ViewBindings.findChildViewById(rootView, id);
      if (itemSubtitle2 == null) {
        break missingId;
      }

      id = R.id.item_title;
      TextView itemTitle = ViewBindings.findChildViewById(rootView, id);
      if (itemTitle == null) {
        break missingId;
      }

      // Arguments follow the constructor's order: check box, subtitle, second subtitle, title.
      return new ItemCheckboxThreelineBinding((LinearLayout) rootView, itemCheckBox, itemSubtitle,
          itemSubtitle2, itemTitle);
    }
    // getResourceName throws Resources.NotFoundException if the id has no name in the resources,
    // and that exception would then surface in place of the NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

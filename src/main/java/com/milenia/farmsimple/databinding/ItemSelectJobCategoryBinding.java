/*
 * Binds the item_select_job_category layout to typed fields: a LinearLayout row with a checkbox, a
 * name, a details text and an image. inflate builds the tree and bind finds each child by ID in
 * turn. bind throws, naming the ID, as soon as one is missing. The details, image and name IDs are
 * the same ones ItemJobCategoryBinding looks up, there next to a radio button instead of a
 * checkbox.
 */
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

public final class ItemSelectJobCategoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as CheckBox, so the view with ID job_category_checkbox must be a CheckBox or a subclass,
   * or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final CheckBox jobCategoryCheckbox;

  @NonNull
  public final TextView jobCategoryDetails;

  @NonNull
  public final ImageView jobCategoryImage;

  @NonNull
  public final TextView jobCategoryName;

  private ItemSelectJobCategoryBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox jobCategoryCheckbox, @NonNull TextView jobCategoryDetails,
      @NonNull ImageView jobCategoryImage, @NonNull TextView jobCategoryName) {
    this.rootView = rootView;
    this.jobCategoryCheckbox = jobCategoryCheckbox;
    this.jobCategoryDetails = jobCategoryDetails;
    this.jobCategoryImage = jobCategoryImage;
    this.jobCategoryName = jobCategoryName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSelectJobCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a detached inflation; nothing is added to a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSelectJobCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False here keeps root as this layout's own top view, which bind needs, whatever
    // attachToParent says.
    View root = inflater.inflate(R.layout.item_select_job_category, parent, false);
    // attachToParent true needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSelectJobCategoryBinding bind(@NonNull View rootView) {
    // Reassigned before each lookup; after a break it still holds the failing ID, for example
    // R.id.job_category_checkbox if the first lookup fails.
    int id;
    missingId: {
      id = R.id.job_category_checkbox;
      CheckBox jobCategoryCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (jobCategoryCheckbox == null) {
        break missingId;
      }

      id = R.id.job_category_details;
      TextView jobCategoryDetails = ViewBindings.findChildViewById(rootView, id);
      if (jobCategoryDetails == null) {
        break missingId;
      }

      id = R.id.job_category_image;
      ImageView jobCategoryImage = ViewBindings.findChildViewById(rootView, id);
      if (jobCategoryImage == null) {
        break missingId;
      }

      id = R.id.job_category_name;
      TextView jobCategoryName = ViewBindings.findChildViewById(rootView, id);
      if (jobCategoryName == null) {
        break missingId;
      }

      // The root is cast to LinearLayout to match getRoot's declared type.
      return new ItemSelectJobCategoryBinding((LinearLayout) rootView, jobCategoryCheckbox,
          jobCategoryDetails, jobCategoryImage, jobCategoryName);
    }
    // Resolves the integer ID to its resource name only on this failure path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the item_job_category layout to typed fields: a LinearLayout row with a name, a details
 * text, an image and a radio button. inflate creates the tree detached, optionally adds it to a
 * parent, and then calls bind. bind finds each child by ID in a fixed order and wraps them with
 * the root. A missing child stops binding at that point with an exception that names its resource.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ItemJobCategoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView jobCategoryDetails;

  @NonNull
  public final ImageView jobCategoryImage;

  @NonNull
  public final TextView jobCategoryName;

  @NonNull
  public final RadioButton jobCategoryRadioButton;

  private ItemJobCategoryBinding(@NonNull LinearLayout rootView,
      @NonNull TextView jobCategoryDetails, @NonNull ImageView jobCategoryImage,
      @NonNull TextView jobCategoryName, @NonNull RadioButton jobCategoryRadioButton) {
    this.rootView = rootView;
    this.jobCategoryDetails = jobCategoryDetails;
    this.jobCategoryImage = jobCategoryImage;
    this.jobCategoryName = jobCategoryName;
    this.jobCategoryRadioButton = jobCategoryRadioButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemJobCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with no parent and no attachment, so the caller must place getRoot()
    // into a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemJobCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_job_category, parent, false);
    // Attaching is done with addView after inflation, so the returned root is the layout's own
    // view; attachToParent true needs a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemJobCategoryBinding bind(@NonNull View rootView) {
    // Updated before every lookup so that, on a break, the code after the block can report exactly
    // which ID was not found.
    int id;
    missingId: {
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

      id = R.id.job_category_radio_button;
      // Checked last, so when only this view is missing, the other three lookups have already run.
      RadioButton jobCategoryRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (jobCategoryRadioButton == null) {
        break missingId;
      }

      return new ItemJobCategoryBinding((LinearLayout) rootView, jobCategoryDetails,
          jobCategoryImage, jobCategoryName, jobCategoryRadioButton);
    }
    // getResourceName yields the full package:type/entry form, so the message ends in
    // id/job_category_radio_button when the radio button is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds direct references to five views inside an inflated layout whose root is a ScrollView: one
 * editable field and four text views. Both inflate overloads end in bind, which looks up every
 * required child and calls the private constructor only when all of them are found. If any is
 * absent, bind throws a NullPointerException naming the first missing id. All fields are final and
 * set once, so a binding stays tied to the view tree it was built from.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentIrrigationInputDetailBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText applicationRateEditText;

  @NonNull
  public final TextView applicationRateUnitsTextView;

  @NonNull
  public final TextView estimatedTotalRequiredTextView;

  @NonNull
  public final TextView inputCategory;

  @NonNull
  public final TextView inputCategoryType;

  /**
   * Private, so bind is the only way to get an instance, and by then every argument has been
   * checked for null.
   */
  private FragmentIrrigationInputDetailBinding(@NonNull ScrollView rootView,
      @NonNull EditText applicationRateEditText,
      @NonNull TextView applicationRateUnitsTextView,
      @NonNull TextView estimatedTotalRequiredTextView, @NonNull TextView inputCategory,
      @NonNull TextView inputCategoryType) {
    this.rootView = rootView;
    this.applicationRateEditText = applicationRateEditText;
    this.applicationRateUnitsTextView = applicationRateUnitsTextView;
    this.estimatedTotalRequiredTextView = estimatedTotalRequiredTextView;
    this.inputCategory = inputCategory;
    this.inputCategoryType = inputCategoryType;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentIrrigationInputDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and is attached to
    // nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentIrrigationInputDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false while still passing parent lets the parent supply layout params.
    // Attaching separately below means bind always receives the layout's own root, not the parent
    // that inflate would return with attach true.
    View root = inflater.inflate(R.layout.fragment_irrigation_input_detail, parent, false);
    if (attachToParent) {
      // Calling with attachToParent true and a null parent throws here, because addView is called
      // on parent directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentIrrigationInputDetailBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.application_rate_edit_text;
      EditText applicationRateEditText = ViewBindings.findChildViewById(rootView, id);
      if (applicationRateEditText == null) {
        break missingId;
      }

      id = R.id.application_rate_units_text_view;
      TextView applicationRateUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (applicationRateUnitsTextView == null) {
        break missingId;
      }

      id = R.id.estimated_total_required_text_view;
      TextView estimatedTotalRequiredTextView = ViewBindings.findChildViewById(rootView, id);
      if (estimatedTotalRequiredTextView == null) {
        break missingId;
      }

      id = R.id.input_category;
      TextView inputCategory = ViewBindings.findChildViewById(rootView, id);
      if (inputCategory == null) {
        break missingId;
      }

      id = R.id.input_category_type;
      TextView inputCategoryType = ViewBindings.findChildViewById(rootView, id);
      if (inputCategoryType == null) {
        break missingId;
      }

      // This cast runs only after every child was found, so a root that is not a ScrollView fails
      // with ClassCastException instead of the missing-view error.
      return new FragmentIrrigationInputDetailBinding((ScrollView) rootView, applicationRateEditText,
          applicationRateUnitsTextView, estimatedTotalRequiredTextView, inputCategory,
          inputCategoryType);
    }
    // For example, if only the input category view is absent, the first two lookups succeed, id is
    // left at R.id.input_category, and the message ends with that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

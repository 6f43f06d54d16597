/*
 * Wraps the outgoing water layout, whose root is a ScrollView, in typed fields for its labels, two
 * editable fields and a details block. The inflate overloads create the layout and hand the root
 * to bind. bind checks nine children in a fixed order and stops at the first one that is absent.
 * If all nine are present, bind passes them to the private constructor, and the fields stay fixed
 * for the life of the binding.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentWaterOutgoingBinding implements ViewBinding {
  /**
   * Root view, returned by getRoot; it is the same object as chemicalIngoingDetailContainer.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout activityDetails;

  @NonNull
  public final TextView activityNameTextView;

  @NonNull
  public final TextView activityTypeTextView;

  /**
   * Both EditText fields hold live user input, so reading them reflects whatever the user has
   * typed so far, not a snapshot taken at bind time.
   */
  @NonNull
  public final EditText amountEditText;

  @NonNull
  public final ScrollView chemicalIngoingDetailContainer;

  @NonNull
  public final TextView dateTextView;

  @NonNull
  public final EditText notesEditText;

  @NonNull
  public final TextView operatorTextView;

  @NonNull
  public final TextView waterStorageTextView;

  @NonNull
  public final TextView waterUnitsTextView;

  /**
   * Reached only from bind once every lookup has returned a view.
   */
  private FragmentWaterOutgoingBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout activityDetails, @NonNull TextView activityNameTextView,
      @NonNull TextView activityTypeTextView, @NonNull EditText amountEditText,
      @NonNull ScrollView chemicalIngoingDetailContainer, @NonNull TextView dateTextView,
      @NonNull EditText notesEditText, @NonNull TextView operatorTextView,
      @NonNull TextView waterStorageTextView, @NonNull TextView waterUnitsTextView) {
    this.rootView = rootView;
    this.activityDetails = activityDetails;
    this.activityNameTextView = activityNameTextView;
    this.activityTypeTextView = activityTypeTextView;
    this.amountEditText = amountEditText;
    this.chemicalIngoingDetailContainer = chemicalIngoingDetailContainer;
    this.dateTextView = dateTextView;
    this.notesEditText = notesEditText;
    this.operatorTextView = operatorTextView;
    this.waterStorageTextView = waterStorageTextView;
    this.waterUnitsTextView = waterUnitsTextView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWaterOutgoingBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from its XML layout_ attributes, and the
    // caller must attach it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWaterOutgoingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only provides layout params here; it is attached by the explicit addView below, so
    // attachToParent true with a null parent cannot work.
    View root = inflater.inflate(R.layout.fragment_water_outgoing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWaterOutgoingBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the error below when a required view is missing.
    int id;
    // Each assignment to id precedes its lookup, so the value left after a break names exactly the
    // missing view.
    missingId: {
      id = R.id.activity_details;
      LinearLayout activityDetails = ViewBindings.findChildViewById(rootView, id);
      if (activityDetails == null) {
        break missingId;
      }

      id = R.id.activity_name_text_view;
      TextView activityNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (activityNameTextView == null) {
        break missingId;
      }

      id = R.id.activity_type_text_view;
      TextView activityTypeTextView = ViewBindings.findChildViewById(rootView, id);
      if (activityTypeTextView == null) {
        break missingId;
      }

      id = R.id.amount_edit_text;
      EditText amountEditText = ViewBindings.findChildViewById(rootView, id);
      if (amountEditText == null) {
        break missingId;
      }

      // The root itself fills this field. Because this cast comes after four lookups, a missing
      // activity_details, for example, is reported as a missing view even when the root is not a
      // ScrollView.
      ScrollView chemicalIngoingDetailContainer = (ScrollView) rootView;

      id = R.id.date_text_view;
      TextView dateTextView = ViewBindings.findChildViewById(rootView, id);
      if (dateTextView == null) {
        break missingId;
      }

      id = R.id.notes_edit_text;
      EditText notesEditText = ViewBindings.findChildViewById(rootView, id);
      if (notesEditText == null) {
        break missingId;
      }

      id = R.id.operator_text_view;
      TextView operatorTextView = ViewBindings.findChildViewById(rootView, id);
      if (operatorTextView == null) {
        break missingId;
      }

      id = R.id.water_storage_text_view;
      TextView waterStorageTextView = ViewBindings.findChildViewById(rootView, id);
      if (waterStorageTextView == null) {
        break missingId;
      }

      id = R.id.water_units_text_view;
      TextView waterUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (waterUnitsTextView == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded; casting rootView again gives the same object
      // stored in chemicalIngoingDetailContainer.
      return new FragmentWaterOutgoingBinding((ScrollView) rootView, activityDetails,
          activityNameTextView, activityTypeTextView, amountEditText, chemicalIngoingDetailContainer,
          dateTextView, notesEditText, operatorTextView, waterStorageTextView, waterUnitsTextView);
    }
    // Turns the id into a name such as package:id/notes_edit_text for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

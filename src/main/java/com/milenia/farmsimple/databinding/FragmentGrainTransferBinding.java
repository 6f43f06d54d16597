/*
 * Binds the views of the grain transfer layout to typed fields, so callers reach each child
 * without doing their own lookups. Callers get an instance from inflate, which inflates the layout
 * and passes the root to bind, or they call bind directly on a root that is already inflated. bind
 * looks up every required child by id. It either builds the object with all of them or throws,
 * naming the first id it could not find, so a constructed binding never holds a null view. The
 * root NestedScrollView is stored twice, once as rootView and once as grainIngoingDetailContainer.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/**
 * Holds the root plus 28 public child references, all final and set once by the private
 * constructor, so they cannot be reassigned after bind returns.
 */
public final class FragmentGrainTransferBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which the ViewBinding interface requires.
   */
  @NonNull
  private final NestedScrollView rootView;
  @NonNull
  public final RecyclerView activityTraitsList;
  @NonNull
  public final EditText amountEditText;
  @NonNull
  public final TextView amountTitleTextView;
  @NonNull
  public final TextView changeLogsTextView;
  @NonNull
  public final EditText companyEditText;
  @NonNull
  public final TextView cropYearDisplayTextView;
  @NonNull
  public final LinearLayout cultivarVarietyLayout;
  @NonNull
  public final EditText editTextNotes;
  @NonNull
  public final EditText externalDocketNoEditText;
  @NonNull
  public final TextView fromSiloTextView;
  /**
   * This is not a separate child lookup: bind assigns the root view itself here, so this field and
   * getRoot() are the same NestedScrollView instance.
   */
  @NonNull
  public final NestedScrollView grainIngoingDetailContainer;
  @NonNull
  public final LinearLayout grainIngoingDetailView;
  @NonNull
  public final LinearLayout grainTransferTicketIdView;
  @NonNull
  public final EditText grossWeightEditText;
  @NonNull
  public final TextView growerRegistrationNameTextView;
  @NonNull
  public final TextView growerRegistrationNumberTextView;
  @NonNull
  public final EditText tareWeightEditText;
  @NonNull
  public final TextView textViewCultivar;
  @NonNull
  public final TextView textViewCultivarVarieties;
  @NonNull
  public final TextView textViewDate;
  @NonNull
  public final TextView textViewOperators;
  @NonNull
  public final TextView textViewTicketId;
  @NonNull
  public final TextView toSiloTextView;
  @NonNull
  public final EditText truckDriverEditText;
  @NonNull
  public final EditText truckRegoEditText;
  @NonNull
  public final ImageView weighbridgeInfoImage;
  @NonNull
  public final LinearLayout weighbridgeLinearLayout;
  @NonNull
  public final SwitchCompat weighbridgeSwitch;

  /**
   * Private, so bind is the only way to create an instance, and it calls this only after every
   * lookup has succeeded. The constructor stores each reference as given and does no checks of its
   * own.
   */
  private FragmentGrainTransferBinding(@NonNull NestedScrollView rootView,
      @NonNull RecyclerView activityTraitsList, @NonNull EditText amountEditText,
      @NonNull TextView amountTitleTextView, @NonNull TextView changeLogsTextView,
      @NonNull EditText companyEditText, @NonNull TextView cropYearDisplayTextView,
      @NonNull LinearLayout cultivarVarietyLayout, @NonNull EditText editTextNotes,
      @NonNull EditText externalDocketNoEditText, @NonNull TextView fromSiloTextView,
      @NonNull NestedScrollView grainIngoingDetailContainer,
      @NonNull LinearLayout grainIngoingDetailView,
      @NonNull LinearLayout grainTransferTicketIdView, @NonNull EditText grossWeightEditText,
      @NonNull TextView growerRegistrationNameTextView,
      @NonNull TextView growerRegistrationNumberTextView, @NonNull EditText tareWeightEditText,
      @NonNull TextView textViewCultivar, @NonNull TextView textViewCultivarVarieties,
      @NonNull TextView textViewDate, @NonNull TextView textViewOperators,
      @NonNull TextView textViewTicketId, @NonNull TextView toSiloTextView,
      @NonNull EditText truckDriverEditText, @NonNull EditText truckRegoEditText,
      @NonNull ImageView weighbridgeInfoImage, @NonNull LinearLayout weighbridgeLinearLayout,
      @NonNull SwitchCompat weighbridgeSwitch) {
    this.rootView = rootView;
    this.activityTraitsList = activityTraitsList;
    this.amountEditText = amountEditText;
    this.amountTitleTextView = amountTitleTextView;
    this.changeLogsTextView = changeLogsTextView;
    this.companyEditText = companyEditText;
    this.cropYearDisplayTextView = cropYearDisplayTextView;
    this.cultivarVarietyLayout = cultivarVarietyLayout;
    this.editTextNotes = editTextNotes;
    this.externalDocketNoEditText = externalDocketNoEditText;
    this.fromSiloTextView = fromSiloTextView;
    this.grainIngoingDetailContainer = grainIngoingDetailContainer;
    this.grainIngoingDetailView = grainIngoingDetailView;
    this.grainTransferTicketIdView = grainTransferTicketIdView;
    this.grossWeightEditText = grossWeightEditText;
    this.growerRegistrationNameTextView = growerRegistrationNameTextView;
    this.growerRegistrationNumberTextView = growerRegistrationNumberTextView;
    this.tareWeightEditText = tareWeightEditText;
    this.textViewCultivar = textViewCultivar;
    this.textViewCultivarVarieties = textViewCultivarVarieties;
    this.textViewDate = textViewDate;
    this.textViewOperators = textViewOperators;
    this.textViewTicketId = textViewTicketId;
    this.toSiloTextView = toSiloTextView;
    this.truckDriverEditText = truckDriverEditText;
    this.truckRegoEditText = truckRegoEditText;
    this.weighbridgeInfoImage = weighbridgeInfoImage;
    this.weighbridgeLinearLayout = weighbridgeLinearLayout;
    this.weighbridgeSwitch = weighbridgeSwitch;
  }

  /**
   * Returns the same object that was passed to bind, narrowed to NestedScrollView.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and no attach, so the inflated root gets no layout params from a parent;
   * the caller must attach it somewhere itself.
   */
  @NonNull
  public static FragmentGrainTransferBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGrainTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false. The parent, when given, still supplies layout
    // params, and inflate then returns the layout root rather than the parent, which is what bind
    // needs.
    View root = inflater.inflate(R.layout.fragment_grain_transfer, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true; with a null parent this call
      // throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the NestedScrollView root of this layout. Any other root type fails with
   * ClassCastException at the container cast below, unless a child lookup has already failed
   * before that point.
   */
  @NonNull
  public static FragmentGrainTransferBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out with its id.
    int id;
    // Leaving this labeled block by break skips the return and falls through to the error below.
    // The label and the later local String share a name, which Java allows because labels have
    // their own namespace.
    missingId: {
      id = R.id.activity_traits_list;
      // findChildViewById is generic, so this assignment checks the type. If the view under this
      // id is not a RecyclerView, a ClassCastException is thrown here instead of the missing-id
      // error.
      RecyclerView activityTraitsList = ViewBindings.findChildViewById(rootView, id);
      if (activityTraitsList == null) {
        break missingId;
      }

      id = R.id.amount_edit_text;
      EditText amountEditText = ViewBindings.findChildViewById(rootView, id);
      if (amountEditText == null) {
        break missingId;
      }

      id = R.id.amount_title_text_view;
      TextView amountTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (amountTitleTextView == null) {
        break missingId;
      }

      id = R.id.change_logs_text_view;
      TextView changeLogsTextView = ViewBindings.findChildViewById(rootView, id);
      if (changeLogsTextView == null) {
        break missingId;
      }

      id = R.id.company_edit_text;
      EditText companyEditText = ViewBindings.findChildViewById(rootView, id);
      if (companyEditText == null) {
        break missingId;
      }

      id = R.id.crop_year_display_text_view;
      TextView cropYearDisplayTextView = ViewBindings.findChildViewById(rootView, id);
      if (cropYearDisplayTextView == null) {
        break missingId;
      }

      id = R.id.cultivar_variety_layout;
      LinearLayout cultivarVarietyLayout = ViewBindings.findChildViewById(rootView, id);
      if (cultivarVarietyLayout == null) {
        break missingId;
      }

      id = R.id.editTextNotes;
      EditText editTextNotes = ViewBindings.findChildViewById(rootView, id);
      if (editTextNotes == null) {
        break missingId;
      }

      id = R.id.external_docket_no_edit_text;
      EditText externalDocketNoEditText = ViewBindings.findChildViewById(rootView, id);
      if (externalDocketNoEditText == null) {
        break missingId;
      }

      id = R.id.from_silo_text_view;
      TextView fromSiloTextView = ViewBindings.findChildViewById(rootView, id);
      if (fromSiloTextView == null) {
        break missingId;
      }

      // Taken from the root with no lookup, so it can never be missing. Because the cast runs
      // after the first ten checks, a missing earlier id is reported before a wrong root type.
      NestedScrollView grainIngoingDetailContainer = (NestedScrollView) rootView;

      id = R.id.grain_ingoing_detail_view;
      LinearLayout grainIngoingDetailView = ViewBindings.findChildViewById(rootView, id);
      if (grainIngoingDetailView == null) {
        break missingId;
      }

      id = R.id.grain_transfer_ticket_id_view;
      LinearLayout grainTransferTicketIdView = ViewBindings.findChildViewById(rootView, id);
      if (grainTransferTicketIdView == null) {
        break missingId;
      }

      id = R.id.gross_weight_edit_text;
      EditText grossWeightEditText = ViewBindings.findChildViewById(rootView, id);
      if (grossWeightEditText == null) {
        break missingId;
      }

      id = R.id.grower_registration_name_text_view;
      TextView growerRegistrationNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (growerRegistrationNameTextView == null) {
        break missingId;
      }

      id = R.id.grower_registration_number_text_view;
      TextView growerRegistrationNumberTextView = ViewBindings.findChildViewById(rootView, id);
      if (growerRegistrationNumberTextView == null) {
        break missingId;
      }

      id = R.id.tare_weight_edit_text;
      EditText tareWeightEditText = ViewBindings.findChildViewById(rootView, id);
      if (tareWeightEditText == null) {
        break missingId;
      }

      id = R.id.textViewCultivar;
      TextView textViewCultivar = ViewBindings.findChildViewById(rootView, id);
      if (textViewCultivar == null) {
        break missingId;
      }

      id = R.id.textViewCultivarVarieties;
      TextView textViewCultivarVarieties = ViewBindings.findChildViewById(rootView, id);
      if (textViewCultivarVarieties == null) {
        break missingId;
      }

      id = R.id.textViewDate;
      TextView textViewDate = ViewBindings.findChildViewById(rootView, id);
      if (textViewDate == null) {
        break missingId;
      }

      id = R.id.textViewOperators;
      TextView textViewOperators = ViewBindings.findChildViewById(rootView, id);
      if (textViewOperators == null) {
        break missingId;
      }

      id = R.id.textViewTicketId;
      TextView textViewTicketId = ViewBindings.findChildViewById(rootView, id);
      if (textViewTicketId == null) {
        break missingId;
      }

      id = R.id.to_silo_text_view;
      TextView toSiloTextView = ViewBindings.findChildViewById(rootView, id);
      if (toSiloTextView == null) {
        break missingId;
      }

      id = R.id.truck_driver_edit_text;
      EditText truckDriverEditText = ViewBindings.findChildViewById(rootView, id);
      if (truckDriverEditText == null) {
        break missingId;
      }

      id = R.id.truck_rego_edit_text;
      EditText truckRegoEditText = ViewBindings.findChildViewById(rootView, id);
      if (truckRegoEditText == null) {
        break missingId;
      }

      id = R.id.weighbridge_info_image;
      ImageView weighbridgeInfoImage = ViewBindings.findChildViewById(rootView, id);
      if (weighbridgeInfoImage == null) {
        break missingId;
      }

      id = R.id.weighbridge_linear_layout;
      LinearLayout weighbridgeLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (weighbridgeLinearLayout == null) {
        break missingId;
      }

      id = R.id.weighbridge_switch;
      SwitchCompat weighbridgeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (weighbridgeSwitch == null) {
        break missingId;
      }

      // Reached only when all the lookups above returned non-null. The argument order must match
      // the constructor's parameter order, since several neighbouring parameters share a type and
      // a swap would still compile.
      return new FragmentGrainTransferBinding((NestedScrollView) rootView, activityTraitsList,
          amountEditText, amountTitleTextView, changeLogsTextView, companyEditText,
          cropYearDisplayTextView, cultivarVarietyLayout, editTextNotes, externalDocketNoEditText,
          fromSiloTextView, grainIngoingDetailContainer, grainIngoingDetailView,
          grainTransferTicketIdView, grossWeightEditText, growerRegistrationNameTextView,
          growerRegistrationNumberTextView, tareWeightEditText, textViewCultivar,
          textViewCultivarVarieties, textViewDate, textViewOperators, textViewTicketId,
          toSiloTextView, truckDriverEditText, truckRegoEditText, weighbridgeInfoImage,
          weighbridgeLinearLayout, weighbridgeSwitch);
    }
    // id still holds the value set just before the failed lookup. For example, if amount_edit_text
    // is absent, the loop breaks with id equal to R.id.amount_edit_text, and getResourceName
    // yields a string of the form package:id/amount_edit_text.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing id is reported; later ids are never checked once one fails.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

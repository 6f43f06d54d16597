/*
 * Binds the fragment_grain_ingoing layout to typed, final references to its views, so callers
 * avoid repeated findViewById calls and casts. Callers either use one of the two inflate methods,
 * which both end in bind, or pass an already inflated view to bind directly. bind looks up every
 * required child id in a fixed order. It reaches the private constructor only when all of them are
 * found; otherwise it throws, naming the first id that failed. The resulting object holds nothing
 * but these view references, with the root NestedScrollView kept as rootView.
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
 * Implements ViewBinding so generic code can get the root view through getRoot without knowing
 * this concrete class.
 */
public final class FragmentGrainIngoingBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot; it is the same object as
   * grainIngoingDetailContainer, because bind passes the cast root view for both.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Every public field below is final and non-null for the life of the object: bind reaches the
   * constructor only after each lookup succeeded, so callers need no null checks.
   */
  @NonNull
  public final RecyclerView activityTraitsList;

  @NonNull
  public final TextView addFarm;

  @NonNull
  public final TextView addSilo;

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
  public final EditText editTextNotes;

  @NonNull
  public final EditText externalDocketNoEditText;

  /**
   * Not looked up by id: bind assigns the root view itself here, so it cannot be reported missing
   * and always equals getRoot().
   */
  @NonNull
  public final NestedScrollView grainIngoingDetailContainer;

  @NonNull
  public final LinearLayout grainIngoingDetailView;

  @NonNull
  public final RecyclerView grainIngoingFarmList;

  @NonNull
  public final RecyclerView grainIngoingSilosList;

  @NonNull
  public final LinearLayout grainIngoingTicketIdView;

  @NonNull
  public final EditText grossWeightEditText;

  @NonNull
  public final TextView growerRegistrationNameTextView;

  @NonNull
  public final TextView growerRegistrationNumberTextView;

  @NonNull
  public final LinearLayout multiSiloDetails;

  @NonNull
  public final TextView multiSiloDetailsTitle;

  @NonNull
  public final TextView paddockTotal;

  @NonNull
  public final TextView siloAmountsTypeTextView;

  @NonNull
  public final LinearLayout siloAmountsTypeView;

  @NonNull
  public final TextView siloTotal;

  @NonNull
  public final EditText tareWeightEditText;

  @NonNull
  public final TextView textViewAmountDetails;

  @NonNull
  public final TextView textViewCultivar;

  @NonNull
  public final TextView textViewCultivarVarieties;

  @NonNull
  public final TextView textViewDate;

  @NonNull
  public final TextView textViewOperators;

  @NonNull
  public final TextView textViewSilo;

  @NonNull
  public final TextView textViewTicketId;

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
   * Private, so bind is the only way to create an instance. The parameter order must match the
   * argument list at the end of bind, and since many parameters share a type such as TextView, a
   * swapped pair would still compile but hold the wrong views.
   */
  private FragmentGrainIngoingBinding(@NonNull NestedScrollView rootView,
      @NonNull RecyclerView activityTraitsList, @NonNull TextView addFarm,
      @NonNull TextView addSilo, @NonNull EditText amountEditText,
      @NonNull TextView amountTitleTextView, @NonNull TextView changeLogsTextView,
      @NonNull EditText companyEditText, @NonNull TextView cropYearDisplayTextView,
      @NonNull EditText editTextNotes, @NonNull EditText externalDocketNoEditText,
      @NonNull NestedScrollView grainIngoingDetailContainer,
      @NonNull LinearLayout grainIngoingDetailView, @NonNull RecyclerView grainIngoingFarmList,
      @NonNull RecyclerView grainIngoingSilosList, @NonNull LinearLayout grainIngoingTicketIdView,
      @NonNull EditText grossWeightEditText, @NonNull TextView growerRegistrationNameTextView,
      @NonNull TextView growerRegistrationNumberTextView, @NonNull LinearLayout multiSiloDetails,
      @NonNull TextView multiSiloDetailsTitle, @NonNull TextView paddockTotal,
      @NonNull TextView siloAmountsTypeTextView, @NonNull LinearLayout siloAmountsTypeView,
      @NonNull TextView siloTotal, @NonNull EditText tareWeightEditText,
      @NonNull TextView textViewAmountDetails, @NonNull TextView textViewCultivar,
      @NonNull TextView textViewCultivarVarieties, @NonNull TextView textViewDate,
      @NonNull TextView textViewOperators, @NonNull TextView textViewSilo,
      @NonNull TextView textViewTicketId, @NonNull EditText truckDriverEditText,
      @NonNull EditText truckRegoEditText, @NonNull ImageView weighbridgeInfoImage,
      @NonNull LinearLayout weighbridgeLinearLayout, @NonNull SwitchCompat weighbridgeSwitch) {
    // Only stores the references; no listeners or view state are touched here.
    this.rootView = rootView;
    this.activityTraitsList = activityTraitsList;
    this.addFarm = addFarm;
    this.addSilo = addSilo;
    this.amountEditText = amountEditText;
    this.amountTitleTextView = amountTitleTextView;
    this.changeLogsTextView = changeLogsTextView;
    this.companyEditText = companyEditText;
    this.cropYearDisplayTextView = cropYearDisplayTextView;
    this.editTextNotes = editTextNotes;
    this.externalDocketNoEditText = externalDocketNoEditText;
    this.grainIngoingDetailContainer = grainIngoingDetailContainer;
    this.grainIngoingDetailView = grainIngoingDetailView;
    this.grainIngoingFarmList = grainIngoingFarmList;
    this.grainIngoingSilosList = grainIngoingSilosList;
    this.grainIngoingTicketIdView = grainIngoingTicketIdView;
    this.grossWeightEditText = grossWeightEditText;
    this.growerRegistrationNameTextView = growerRegistrationNameTextView;
    this.growerRegistrationNumberTextView = growerRegistrationNumberTextView;
    this.multiSiloDetails = multiSiloDetails;
    this.multiSiloDetailsTitle = multiSiloDetailsTitle;
    this.paddockTotal = paddockTotal;
    this.siloAmountsTypeTextView = siloAmountsTypeTextView;
    this.siloAmountsTypeView = siloAmountsTypeView;
    this.siloTotal = siloTotal;
    this.tareWeightEditText = tareWeightEditText;
    this.textViewAmountDetails = textViewAmountDetails;
    this.textViewCultivar = textViewCultivar;
    this.textViewCultivarVarieties = textViewCultivarVarieties;
    this.textViewDate = textViewDate;
    this.textViewOperators = textViewOperators;
    this.textViewSilo = textViewSilo;
    this.textViewTicketId = textViewTicketId;
    this.truckDriverEditText = truckDriverEditText;
    this.truckRegoEditText = truckRegoEditText;
    this.weighbridgeInfoImage = weighbridgeInfoImage;
    this.weighbridgeLinearLayout = weighbridgeLinearLayout;
    this.weighbridgeSwitch = weighbridgeSwitch;
  }

  /**
   * Returns the NestedScrollView passed to bind, typed narrowly so callers that need scroll
   * behavior do not have to cast.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a parent and is not
   * attached; the caller must add it to a view hierarchy itself.
   */
  @NonNull
  public static FragmentGrainIngoingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null because it is dereferenced to add the
   * view. When false, parent may be null and, if given, is used only by the inflater for layout
   * parameters.
   */
  @NonNull
  public static FragmentGrainIngoingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot always false, even when attaching is requested. With true, the
    // inflater would return the parent instead of the layout root, and bind would then search and
    // cast the wrong view.
    View root = inflater.inflate(R.layout.fragment_grain_ingoing, parent, false);
    // Attaching by hand after inflation keeps root pointing at the layout's own top view while
    // still adding it to parent when asked.
    if (attachToParent) {
      parent.addView(root);
    }
    // Every inflate path ends here, so a layout missing a required id fails at inflation time with
    // the exception from bind.
    return bind(root);
  }

  /**
   * rootView must be a NestedScrollView inflated from this layout, or the casts below throw
   * ClassCastException.
   */
  @NonNull
  public static FragmentGrainIngoingBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block with its id for the error below.
    int id;
    // The labelled block lets each failed lookup jump straight to the error code after it with one
    // break, with no nested ifs; the block never ends normally because its last statement returns.
    missingId: {
      // id is reassigned before every lookup so that, at any break, it still holds the id that
      // just failed. A new lookup must follow the same assign, find and check pattern to keep that
      // true.
      id = R.id.activity_traits_list;
      // findChildViewById searches the children of rootView, not rootView itself, and returns null
      // when the id is absent. If the view found has another type than the declared variable, the
      // assignment throws ClassCastException.
      RecyclerView activityTraitsList = ViewBindings.findChildViewById(rootView, id);
      if (activityTraitsList == null) {
        break missingId;
      }

      id = R.id.addFarm;
      TextView addFarm = ViewBindings.findChildViewById(rootView, id);
      if (addFarm == null) {
        break missingId;
      }

      // Checks run in this fixed order. If the layout lacked both addSilo and siloTotal, the break
      // here fires first, so only addSilo is named in the exception, and siloTotal would surface
      // only on a later run.
      id = R.id.addSilo;
      TextView addSilo = ViewBindings.findChildViewById(rootView, id);
      if (addSilo == null) {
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

      // The root itself serves as this field, cast rather than found; a root of any other type
      // fails here with ClassCastException, before the remaining lookups run.
      NestedScrollView grainIngoingDetailContainer = (NestedScrollView) rootView;

      id = R.id.grain_ingoing_detail_view;
      LinearLayout grainIngoingDetailView = ViewBindings.findChildViewById(rootView, id);
      if (grainIngoingDetailView == null) {
        break missingId;
      }

      id = R.id.grain_ingoing_farm_list;
      RecyclerView grainIngoingFarmList = ViewBindings.findChildViewById(rootView, id);
      if (grainIngoingFarmList == null) {
        break missingId;
      }

      id = R.id.grain_ingoing_silos_list;
      RecyclerView grainIngoingSilosList = ViewBindings.findChildViewById(rootView, id);
      if (grainIngoingSilosList == null) {
        break missingId;
      }

      id = R.id.grain_ingoing_ticket_id_view;
      LinearLayout grainIngoingTicketIdView = ViewBindings.findChildViewById(rootView, id);
      if (grainIngoingTicketIdView == null) {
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

      id = R.id.multi_silo_details;
      LinearLayout multiSiloDetails = ViewBindings.findChildViewById(rootView, id);
      if (multiSiloDetails == null) {
        break missingId;
      }

      id = R.id.multi_silo_details_title;
      TextView multiSiloDetailsTitle = ViewBindings.findChildViewById(rootView, id);
      if (multiSiloDetailsTitle == null) {
        break missingId;
      }

      id = R.id.paddockTotal;
      TextView paddockTotal = ViewBindings.findChildViewById(rootView, id);
      if (paddockTotal == null) {
        break missingId;
      }

      id = R.id.silo_amounts_type_text_view;
      TextView siloAmountsTypeTextView = ViewBindings.findChildViewById(rootView, id);
      if (siloAmountsTypeTextView == null) {
        break missingId;
      }

      id = R.id.silo_amounts_type_view;
      LinearLayout siloAmountsTypeView = ViewBindings.findChildViewById(rootView, id);
      if (siloAmountsTypeView == null) {
        break missingId;
      }

      id = R.id.siloTotal;
      TextView siloTotal = ViewBindings.findChildViewById(rootView, id);
      if (siloTotal == null) {
        break missingId;
      }

      id = R.id.tare_weight_edit_text;
      EditText tareWeightEditText = ViewBindings.findChildViewById(rootView, id);
      if (tareWeightEditText == null) {
        break missingId;
      }

      id = R.id.textViewAmountDetails;
      TextView textViewAmountDetails = ViewBindings.findChildViewById(rootView, id);
      if (textViewAmountDetails == null) {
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

      id = R.id.textViewSilo;
      TextView textViewSilo = ViewBindings.findChildViewById(rootView, id);
      if (textViewSilo == null) {
        break missingId;
      }

      id = R.id.textViewTicketId;
      TextView textViewTicketId = ViewBindings.findChildViewById(rootView, id);
      if (textViewTicketId == null) {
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

      // Last required view; passing this check is the only way to reach the constructor call
      // below.
      id = R.id.weighbridge_switch;
      SwitchCompat weighbridgeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (weighbridgeSwitch == null) {
        break missingId;
      }

      // Reached only when every lookup above returned a view; the root is cast again for the
      // rootView parameter, giving the same object as grainIngoingDetailContainer.
      return new FragmentGrainIngoingBinding((NestedScrollView) rootView, activityTraitsList,
          addFarm, addSilo, amountEditText, amountTitleTextView, changeLogsTextView,
          companyEditText, cropYearDisplayTextView, editTextNotes, externalDocketNoEditText,
          grainIngoingDetailContainer, grainIngoingDetailView, grainIngoingFarmList,
          grainIngoingSilosList, grainIngoingTicketIdView, grossWeightEditText,
          growerRegistrationNameTextView, growerRegistrationNumberTextView, multiSiloDetails,
          multiSiloDetailsTitle, paddockTotal, siloAmountsTypeTextView, siloAmountsTypeView,
          siloTotal, tareWeightEditText, textViewAmountDetails, textViewCultivar,
          textViewCultivarVarieties, textViewDate, textViewOperators, textViewSilo, textViewTicketId,
          truckDriverEditText, truckRegoEditText, weighbridgeInfoImage, weighbridgeLinearLayout,
          weighbridgeSwitch);
    }
    // Runs only after a break. getResourceName turns the numeric id into its full resource name,
    // so a missing addSilo becomes a string ending in :id/addSilo, which is easier to match
    // against the layout than the raw number.
    String missingId = rootView.getResources().getResourceName(id);
    // Signals the failure as a NullPointerException whose text is the prefix followed by that
    // name; no partly filled binding is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the fragment_grain_outgoing layout in an object that holds a typed, non-null reference to
 * each of its named views, so callers reach them as fields instead of calling findViewById
 * repeatedly. Callers either inflate the layout through one of the inflate overloads or pass an
 * already inflated root to bind. Both routes end in bind, which resolves every id under the root
 * in a fixed order and passes the views to the private constructor. If an id is absent, or a view
 * has an unexpected class, no binding is produced and an exception is thrown instead. The instance
 * holds nothing beyond these final references.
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
 * Implements ViewBinding so that getRoot exposes the layout's top-level scroll view. Instances
 * come only from inflate or bind, because the constructor is private.
 */
public final class FragmentGrainOutgoingBinding implements ViewBinding {
  /**
   * Same object as grainOutgoingDetailContainer: bind casts the root once for each, so both fields
   * refer to the scroll view that getRoot returns.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final RecyclerView activityTraitsList;

  @NonNull
  public final TextView addFarm;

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
  public final LinearLayout farmDetails;

  @NonNull
  public final TextView farmDetailsTitle;

  /**
   * Taken from the root itself rather than found by an id lookup, because findChildViewById
   * searches only the root's descendants.
   */
  @NonNull
  public final NestedScrollView grainOutgoingDetailContainer;

  @NonNull
  public final LinearLayout grainOutgoingDetailView;

  @NonNull
  public final RecyclerView grainOutgoingFarmList;

  @NonNull
  public final LinearLayout grainOutgoingTicketIdView;

  @NonNull
  public final EditText grossWeightEditText;

  @NonNull
  public final TextView growerRegistrationNameTextView;

  @NonNull
  public final TextView growerRegistrationNumberTextView;

  @NonNull
  public final TextView paddockTotal;

  @NonNull
  public final EditText paymentAdjustmentsEditText;

  @NonNull
  public final SwitchCompat paymentReceivedSwitch;

  @NonNull
  public final TextView paymentTitleTextView;

  @NonNull
  public final EditText paymentTotalEditText;

  @NonNull
  public final LinearLayout settlementLayout;

  @NonNull
  public final EditText settlementNoEditText;

  @NonNull
  public final TextView siloAmountsTypeTextView;

  @NonNull
  public final LinearLayout siloAmountsTypeView;

  @NonNull
  public final EditText tareWeightEditText;

  @NonNull
  public final TextView textViewAmountDetails;

  @NonNull
  public final TextView textViewBasePayment;

  @NonNull
  public final TextView textViewContract;

  @NonNull
  public final TextView textViewCultivar;

  @NonNull
  public final TextView textViewCultivarVarieties;

  @NonNull
  public final TextView textViewDate;

  @NonNull
  public final TextView textViewOperators;

  @NonNull
  public final TextView textViewPaymentAdjUnits;

  @NonNull
  public final TextView textViewPaymentCalculate;

  @NonNull
  public final TextView textViewPaymentDate;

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
   * Assigns each argument to the field of the same name without checks. The arguments are
   * positional, so two views of the same type passed in swapped order would compile and silently
   * bind the wrong widgets. Only bind calls this, after it has confirmed that every lookup is
   * non-null.
   */
  private FragmentGrainOutgoingBinding(@NonNull NestedScrollView rootView,
      @NonNull RecyclerView activityTraitsList, @NonNull TextView addFarm,
      @NonNull EditText amountEditText, @NonNull TextView amountTitleTextView,
      @NonNull TextView changeLogsTextView, @NonNull EditText companyEditText,
      @NonNull TextView cropYearDisplayTextView, @NonNull LinearLayout cultivarVarietyLayout,
      @NonNull EditText editTextNotes, @NonNull EditText externalDocketNoEditText,
      @NonNull LinearLayout farmDetails, @NonNull TextView farmDetailsTitle,
      @NonNull NestedScrollView grainOutgoingDetailContainer,
      @NonNull LinearLayout grainOutgoingDetailView, @NonNull RecyclerView grainOutgoingFarmList,
      @NonNull LinearLayout grainOutgoingTicketIdView, @NonNull EditText grossWeightEditText,
      @NonNull TextView growerRegistrationNameTextView,
      @NonNull TextView growerRegistrationNumberTextView, @NonNull TextView paddockTotal,
      @NonNull EditText paymentAdjustmentsEditText, @NonNull SwitchCompat paymentReceivedSwitch,
      @NonNull TextView paymentTitleTextView, @NonNull EditText paymentTotalEditText,
      @NonNull LinearLayout settlementLayout, @NonNull EditText settlementNoEditText,
      @NonNull TextView siloAmountsTypeTextView, @NonNull LinearLayout siloAmountsTypeView,
      @NonNull EditText tareWeightEditText, @NonNull TextView textViewAmountDetails,
      @NonNull TextView textViewBasePayment, @NonNull TextView textViewContract,
      @NonNull TextView textViewCultivar, @NonNull TextView textViewCultivarVarieties,
      @NonNull TextView textViewDate, @NonNull TextView textViewOperators,
      @NonNull TextView textViewPaymentAdjUnits, @NonNull TextView textViewPaymentCalculate,
      @NonNull TextView textViewPaymentDate, @NonNull TextView textViewSilo,
      @NonNull TextView textViewTicketId, @NonNull EditText truckDriverEditText,
      @NonNull EditText truckRegoEditText, @NonNull ImageView weighbridgeInfoImage,
      @NonNull LinearLayout weighbridgeLinearLayout, @NonNull SwitchCompat weighbridgeSwitch) {
    this.rootView = rootView;
    this.activityTraitsList = activityTraitsList;
    this.addFarm = addFarm;
    this.amountEditText = amountEditText;
    this.amountTitleTextView = amountTitleTextView;
    this.changeLogsTextView = changeLogsTextView;
    this.companyEditText = companyEditText;
    this.cropYearDisplayTextView = cropYearDisplayTextView;
    this.cultivarVarietyLayout = cultivarVarietyLayout;
    this.editTextNotes = editTextNotes;
    this.externalDocketNoEditText = externalDocketNoEditText;
    this.farmDetails = farmDetails;
    this.farmDetailsTitle = farmDetailsTitle;
    this.grainOutgoingDetailContainer = grainOutgoingDetailContainer;
    this.grainOutgoingDetailView = grainOutgoingDetailView;
    this.grainOutgoingFarmList = grainOutgoingFarmList;
    this.grainOutgoingTicketIdView = grainOutgoingTicketIdView;
    this.grossWeightEditText = grossWeightEditText;
    this.growerRegistrationNameTextView = growerRegistrationNameTextView;
    this.growerRegistrationNumberTextView = growerRegistrationNumberTextView;
    this.paddockTotal = paddockTotal;
    this.paymentAdjustmentsEditText = paymentAdjustmentsEditText;
    this.paymentReceivedSwitch = paymentReceivedSwitch;
    this.paymentTitleTextView = paymentTitleTextView;
    this.paymentTotalEditText = paymentTotalEditText;
    this.settlementLayout = settlementLayout;
    this.settlementNoEditText = settlementNoEditText;
    this.siloAmountsTypeTextView = siloAmountsTypeTextView;
    this.siloAmountsTypeView = siloAmountsTypeView;
    this.tareWeightEditText = tareWeightEditText;
    this.textViewAmountDetails = textViewAmountDetails;
    this.textViewBasePayment = textViewBasePayment;
    this.textViewContract = textViewContract;
    this.textViewCultivar = textViewCultivar;
    this.textViewCultivarVarieties = textViewCultivarVarieties;
    this.textViewDate = textViewDate;
    this.textViewOperators = textViewOperators;
    this.textViewPaymentAdjUnits = textViewPaymentAdjUnits;
    this.textViewPaymentCalculate = textViewPaymentCalculate;
    this.textViewPaymentDate = textViewPaymentDate;
    this.textViewSilo = textViewSilo;
    this.textViewTicketId = textViewTicketId;
    this.truckDriverEditText = truckDriverEditText;
    this.truckRegoEditText = truckRegoEditText;
    this.weighbridgeInfoImage = weighbridgeInfoImage;
    this.weighbridgeLinearLayout = weighbridgeLinearLayout;
    this.weighbridgeSwitch = weighbridgeSwitch;
  }

  /**
   * Returns the NestedScrollView that bind received, which is the top of the inflated hierarchy.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root's layout_ attributes are not turned
   * into layout params for any container. Use the three-argument form when a parent is available.
   */
  @NonNull
  public static FragmentGrainOutgoingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout and binds it. When attachToParent is true, parent must be non-null,
   * because addView is called on it directly.
   */
  @NonNull
  public static FragmentGrainOutgoingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent, when one is given, so that the root gets layout params suited to
    // that parent. Attachment is always false here, so the inflater returns the root itself rather
    // than the parent, and that root is what bind needs.
    View root = inflater.inflate(R.layout.fragment_grain_outgoing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attachment. If a required view is missing, the exception is thrown
    // after the root has already been added to parent.
    return bind(root);
  }

  /**
   * Resolves each required view beneath rootView and builds the binding. rootView must be a
   * NestedScrollView whose descendants carry every listed id with a matching view class. It works
   * the same on a root that was inflated elsewhere.
   */
  @NonNull
  public static FragmentGrainOutgoingBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block so that, after a break, it still holds the id whose
    // lookup just failed, and the error message can name it.
    int id;
    // Each lookup that returns null breaks out of this block to the throw below, and reaching the
    // return at the end means every view was found. Lookups run in a fixed order, so when several
    // ids are absent only the first in that order is reported. For example, if both addFarm and
    // textViewDate were missing, the message would name addFarm.
    missingId: {
      id = R.id.activity_traits_list;
      // findChildViewById goes through the root's children and searches each subtree for the id,
      // returning the first match or null. The result is cast to the declared type at this
      // assignment, so a view of another class under this id throws ClassCastException instead of
      // breaking out.
      RecyclerView activityTraitsList = ViewBindings.findChildViewById(rootView, id);
      if (activityTraitsList == null) {
        break missingId;
      }

      id = R.id.addFarm;
      TextView addFarm = ViewBindings.findChildViewById(rootView, id);
      if (addFarm == null) {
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

      id = R.id.farm_details;
      LinearLayout farmDetails = ViewBindings.findChildViewById(rootView, id);
      if (farmDetails == null) {
        break missingId;
      }

      id = R.id.farm_details_title;
      TextView farmDetailsTitle = ViewBindings.findChildViewById(rootView, id);
      if (farmDetailsTitle == null) {
        break missingId;
      }

      // The root is cast rather than looked up, because the child search never tests the root
      // itself. A root that is not a NestedScrollView fails here with ClassCastException, before
      // the remaining lookups run.
      NestedScrollView grainOutgoingDetailContainer = (NestedScrollView) rootView;

      // At this point id still holds the farm_details_title value, which is harmless because the
      // cast above cannot break out of the block. The next failure will report whichever id is
      // assigned here onward.
      id = R.id.grain_outgoing_detail_view;
      LinearLayout grainOutgoingDetailView = ViewBindings.findChildViewById(rootView, id);
      if (grainOutgoingDetailView == null) {
        break missingId;
      }

      id = R.id.grain_outgoing_farm_list;
      RecyclerView grainOutgoingFarmList = ViewBindings.findChildViewById(rootView, id);
      if (grainOutgoingFarmList == null) {
        break missingId;
      }

      id = R.id.grain_outgoing_ticket_id_view;
      LinearLayout grainOutgoingTicketIdView = ViewBindings.findChildViewById(rootView, id);
      if (grainOutgoingTicketIdView == null) {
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

      id = R.id.paddockTotal;
      TextView paddockTotal = ViewBindings.findChildViewById(rootView, id);
      if (paddockTotal == null) {
        break missingId;
      }

      id = R.id.payment_adjustments_edit_text;
      EditText paymentAdjustmentsEditText = ViewBindings.findChildViewById(rootView, id);
      if (paymentAdjustmentsEditText == null) {
        break missingId;
      }

      // Both switch lookups are typed as SwitchCompat, so the layout must declare that class, or a
      // subclass of it, for these ids, or the assignment throws ClassCastException.
      id = R.id.payment_received_switch;
      SwitchCompat paymentReceivedSwitch = ViewBindings.findChildViewById(rootView, id);
      if (paymentReceivedSwitch == null) {
        break missingId;
      }

      id = R.id.payment_title_text_view;
      TextView paymentTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (paymentTitleTextView == null) {
        break missingId;
      }

      id = R.id.payment_total_edit_text;
      EditText paymentTotalEditText = ViewBindings.findChildViewById(rootView, id);
      if (paymentTotalEditText == null) {
        break missingId;
      }

      id = R.id.settlement_layout;
      LinearLayout settlementLayout = ViewBindings.findChildViewById(rootView, id);
      if (settlementLayout == null) {
        break missingId;
      }

      id = R.id.settlement_no_edit_text;
      EditText settlementNoEditText = ViewBindings.findChildViewById(rootView, id);
      if (settlementNoEditText == null) {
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

      id = R.id.textViewBasePayment;
      TextView textViewBasePayment = ViewBindings.findChildViewById(rootView, id);
      if (textViewBasePayment == null) {
        break missingId;
      }

      id = R.id.textViewContract;
      TextView textViewContract = ViewBindings.findChildViewById(rootView, id);
      if (textViewContract == null) {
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

      id = R.id.textViewPaymentAdjUnits;
      TextView textViewPaymentAdjUnits = ViewBindings.findChildViewById(rootView, id);
      if (textViewPaymentAdjUnits == null) {
        break missingId;
      }

      id = R.id.textViewPaymentCalculate;
      TextView textViewPaymentCalculate = ViewBindings.findChildViewById(rootView, id);
      if (textViewPaymentCalculate == null) {
        break missingId;
      }

      id = R.id.textViewPaymentDate;
      TextView textViewPaymentDate = ViewBindings.findChildViewById(rootView, id);
      if (textViewPaymentDate == null) {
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

      // The only ImageView in the binding. Any other widget class declared under this id fails at
      // this assignment.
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

      // Last required lookup. Once it succeeds, no path leads to the throw below.
      id = R.id.weighbridge_switch;
      SwitchCompat weighbridgeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (weighbridgeSwitch == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as grainOutgoingDetailContainer, so
      // both fields name the same scroll view. The arguments must stay in the constructor's
      // parameter order.
      return new FragmentGrainOutgoingBinding((NestedScrollView) rootView, activityTraitsList,
          addFarm, amountEditText, amountTitleTextView, changeLogsTextView, companyEditText,
          cropYearDisplayTextView, cultivarVarietyLayout, editTextNotes, externalDocketNoEditText,
          farmDetails, farmDetailsTitle, grainOutgoingDetailContainer, grainOutgoingDetailView,
          grainOutgoingFarmList, grainOutgoingTicketIdView, grossWeightEditText,
          growerRegistrationNameTextView, growerRegistrationNumberTextView, paddockTotal,
          paymentAdjustmentsEditText, paymentReceivedSwitch, paymentTitleTextView,
          paymentTotalEditText, settlementLayout, settlementNoEditText, siloAmountsTypeTextView,
          siloAmountsTypeView, tareWeightEditText, textViewAmountDetails, textViewBasePayment,
          textViewContract, textViewCultivar, textViewCultivarVarieties, textViewDate,
          textViewOperators, textViewPaymentAdjUnits, textViewPaymentCalculate,
          textViewPaymentDate, textViewSilo, textViewTicketId, truckDriverEditText,
          truckRegoEditText, weighbridgeInfoImage, weighbridgeLinearLayout, weighbridgeSwitch);
    }
    // Reached only through a break. It converts the failed id into its full resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // The NullPointerException carries the missing id's name, so a layout that lacks a required
    // view fails when bind runs rather than later, at the first use of the field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds typed references to the views of the fragment_contract layout, so callers reach them
 * without repeated id lookups. These include text fields, labels, progress bars, image buttons, a
 * RecyclerView and nested LinearLayouts. Either inflate overload builds the tree and passes its
 * root to bind, which looks up each required child by id, throws on the first one absent, and
 * otherwise constructs the binding. The root must be a ScrollView: it serves both as the binding's
 * root and as the contractDetailContainer field, so those two references name one object. All
 * references are final and set once in the private constructor, and the class keeps no other
 * state.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/**
 * Only bind constructs instances, so every instance has the root and all thirty-two looked-up
 * views filled and non-null.
 */
public final class FragmentContractBinding implements ViewBinding {
  /**
   * The inflated root, returned by getRoot; contractDetailContainer refers to this same
   * ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Declared as a TextView, like farmPermissionsButton, so only TextView and View methods are
   * available on it without a cast.
   */
  @NonNull
  public final TextView addFile;

  @NonNull
  public final ProgressBar addFileProgressBar;

  @NonNull
  public final LinearLayout assignedFarmsLayout;

  @NonNull
  public final TextView assignedFarmsTextView;

  @NonNull
  public final EditText basePriceEditText;

  @NonNull
  public final EditText buyerEditText;

  @NonNull
  public final TextView changeContractTextView;

  @NonNull
  public final ImageButton contractChartButton;

  /**
   * Not a separate child: bind assigns it the root view itself, so it always equals rootView.
   */
  @NonNull
  public final ScrollView contractDetailContainer;

  @NonNull
  public final LinearLayout contractDetailView;

  @NonNull
  public final ProgressBar contractFulfilledProgressBar;

  @NonNull
  public final EditText contractNoEditText;

  @NonNull
  public final LinearLayout contractPaymentLayout;

  @NonNull
  public final ImageView contractPdfImageView;

  @NonNull
  public final TextView cropYearDisplayTextView;

  @NonNull
  public final EditText destinationEditText;

  @NonNull
  public final LinearLayout dialogItemsLinearLayout;

  @NonNull
  public final EditText editTextNotes;

  @NonNull
  public final TextView farmPermissionsButton;

  /**
   * A RecyclerView, so it shows no rows until a caller gives it an adapter and a layout manager.
   */
  @NonNull
  public final RecyclerView filesList;

  @NonNull
  public final TextView fulfilledTitleTextView;

  @NonNull
  public final LinearLayout fulfilmentAndChartLayout;

  @NonNull
  public final EditText gradeEditText;

  @NonNull
  public final EditText paymentTermsEditText;

  @NonNull
  public final EditText quantityEditText;

  @NonNull
  public final ImageButton switchBarButton;

  @NonNull
  public final TextView textViewCommodity;

  @NonNull
  public final TextView textViewEndDate;

  @NonNull
  public final TextView textViewFulfilledAmount;

  @NonNull
  public final TextView textViewFulfilledPercentage;

  @NonNull
  public final TextView textViewPaymentAdjUnits;

  @NonNull
  public final TextView textViewStartDate;

  @NonNull
  public final EditText toleranceEditText;

  /**
   * Private and called only from bind, which passes the root twice, as rootView and as
   * contractDetailContainer. The argument order must match the field list exactly: many parameters
   * share a type, so a swapped pair would still compile and bind the wrong views.
   */
  private FragmentContractBinding(@NonNull ScrollView rootView, @NonNull TextView addFile,
      @NonNull ProgressBar addFileProgressBar, @NonNull LinearLayout assignedFarmsLayout,
      @NonNull TextView assignedFarmsTextView, @NonNull EditText basePriceEditText,
      @NonNull EditText buyerEditText, @NonNull TextView changeContractTextView,
      @NonNull ImageButton contractChartButton, @NonNull ScrollView contractDetailContainer,
      @NonNull LinearLayout contractDetailView, @NonNull ProgressBar contractFulfilledProgressBar,
      @NonNull EditText contractNoEditText, @NonNull LinearLayout contractPaymentLayout,
      @NonNull ImageView contractPdfImageView, @NonNull TextView cropYearDisplayTextView,
      @NonNull EditText destinationEditText, @NonNull LinearLayout dialogItemsLinearLayout,
      @NonNull EditText editTextNotes, @NonNull TextView farmPermissionsButton,
      @NonNull RecyclerView filesList, @NonNull TextView fulfilledTitleTextView,
      @NonNull LinearLayout fulfilmentAndChartLayout, @NonNull EditText gradeEditText,
      @NonNull EditText paymentTermsEditText, @NonNull EditText quantityEditText,
      @NonNull ImageButton switchBarButton, @NonNull TextView textViewCommodity,
      @NonNull TextView textViewEndDate, @NonNull TextView textViewFulfilledAmount,
      @NonNull TextView textViewFulfilledPercentage, @NonNull TextView textViewPaymentAdjUnits,
      @NonNull TextView textViewStartDate, @NonNull EditText toleranceEditText) {
    this.rootView = rootView;
    this.addFile = addFile;
    this.addFileProgressBar = addFileProgressBar;
    this.assignedFarmsLayout = assignedFarmsLayout;
    this.assignedFarmsTextView = assignedFarmsTextView;
    this.basePriceEditText = basePriceEditText;
    this.buyerEditText = buyerEditText;
    this.changeContractTextView = changeContractTextView;
    this.contractChartButton = contractChartButton;
    this.contractDetailContainer = contractDetailContainer;
    this.contractDetailView = contractDetailView;
    this.contractFulfilledProgressBar = contractFulfilledProgressBar;
    this.contractNoEditText = contractNoEditText;
    this.contractPaymentLayout = contractPaymentLayout;
    this.contractPdfImageView = contractPdfImageView;
    this.cropYearDisplayTextView = cropYearDisplayTextView;
    this.destinationEditText = destinationEditText;
    this.dialogItemsLinearLayout = dialogItemsLinearLayout;
    this.editTextNotes = editTextNotes;
    this.farmPermissionsButton = farmPermissionsButton;
    this.filesList = filesList;
    this.fulfilledTitleTextView = fulfilledTitleTextView;
    this.fulfilmentAndChartLayout = fulfilmentAndChartLayout;
    this.gradeEditText = gradeEditText;
    this.paymentTermsEditText = paymentTermsEditText;
    this.quantityEditText = quantityEditText;
    this.switchBarButton = switchBarButton;
    this.textViewCommodity = textViewCommodity;
    this.textViewEndDate = textViewEndDate;
    this.textViewFulfilledAmount = textViewFulfilledAmount;
    this.textViewFulfilledPercentage = textViewFulfilledPercentage;
    this.textViewPaymentAdjUnits = textViewPaymentAdjUnits;
    this.textViewStartDate = textViewStartDate;
    this.toleranceEditText = toleranceEditText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentContractBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the root gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentContractBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent stays false in this call because with true, LayoutInflater.inflate returns
    // the parent, not the layout's root, and bind would then cast and search the wrong view.
    // Passing parent still supplies matching layout params.
    View root = inflater.inflate(R.layout.fragment_contract, parent, false);
    // A true attachToParent requires a non-null parent, since addView is called on it with no
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind receives the same root whether or not it was attached, so the lookups do not depend on
    // the parent.
    return bind(root);
  }

  /**
   * Looks up the required children in a fixed order and builds the binding only if all are
   * present; otherwise it reports the first id missing in that order. The root must be a
   * ScrollView, because it is cast partway through the lookups.
   */
  @NonNull
  public static FragmentContractBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // id is assigned before every lookup, so after a break it still names the view that was not
      // found.
      id = R.id.addFile;
      TextView addFile = ViewBindings.findChildViewById(rootView, id);
      if (addFile == null) {
        break missingId;
      }

      id = R.id.add_file_progress_bar;
      ProgressBar addFileProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (addFileProgressBar == null) {
        break missingId;
      }

      id = R.id.assigned_farms_layout;
      LinearLayout assignedFarmsLayout = ViewBindings.findChildViewById(rootView, id);
      if (assignedFarmsLayout == null) {
        break missingId;
      }

      id = R.id.assigned_farms_text_view;
      TextView assignedFarmsTextView = ViewBindings.findChildViewById(rootView, id);
      if (assignedFarmsTextView == null) {
        break missingId;
      }

      id = R.id.base_price_edit_text;
      EditText basePriceEditText = ViewBindings.findChildViewById(rootView, id);
      if (basePriceEditText == null) {
        break missingId;
      }

      id = R.id.buyer_edit_text;
      EditText buyerEditText = ViewBindings.findChildViewById(rootView, id);
      if (buyerEditText == null) {
        break missingId;
      }

      id = R.id.change_contract_text_view;
      TextView changeContractTextView = ViewBindings.findChildViewById(rootView, id);
      if (changeContractTextView == null) {
        break missingId;
      }

      id = R.id.contractChartButton;
      ImageButton contractChartButton = ViewBindings.findChildViewById(rootView, id);
      if (contractChartButton == null) {
        break missingId;
      }

      // The container is the root itself, so it needs no lookup and cannot be missing;
      // findChildViewById would not match it anyway, because it searches only the root's children
      // and their descendants. If the root is not a ScrollView, this cast throws
      // ClassCastException before the remaining lookups run, even when a later view is also
      // absent.
      ScrollView contractDetailContainer = (ScrollView) rootView;

      id = R.id.contract_detail_view;
      LinearLayout contractDetailView = ViewBindings.findChildViewById(rootView, id);
      if (contractDetailView == null) {
        break missingId;
      }

      id = R.id.contract_fulfilled_progress_bar;
      ProgressBar contractFulfilledProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (contractFulfilledProgressBar == null) {
        break missingId;
      }

      id = R.id.contract_no_edit_text;
      EditText contractNoEditText = ViewBindings.findChildViewById(rootView, id);
      if (contractNoEditText == null) {
        break missingId;
      }

      id = R.id.contract_payment_layout;
      LinearLayout contractPaymentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contractPaymentLayout == null) {
        break missingId;
      }

      id = R.id.contract_pdf_image_view;
      ImageView contractPdfImageView = ViewBindings.findChildViewById(rootView, id);
      if (contractPdfImageView == null) {
        break missingId;
      }

      id = R.id.crop_year_display_text_view;
      TextView cropYearDisplayTextView = ViewBindings.findChildViewById(rootView, id);
      if (cropYearDisplayTextView == null) {
        break missingId;
      }

      id = R.id.destination_edit_text;
      EditText destinationEditText = ViewBindings.findChildViewById(rootView, id);
      if (destinationEditText == null) {
        break missingId;
      }

      id = R.id.dialog_items_linear_layout;
      LinearLayout dialogItemsLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (dialogItemsLinearLayout == null) {
        break missingId;
      }

      id = R.id.editTextNotes;
      EditText editTextNotes = ViewBindings.findChildViewById(rootView, id);
      if (editTextNotes == null) {
        break missingId;
      }

      id = R.id.farm_permissions_button;
      TextView farmPermissionsButton = ViewBindings.findChildViewById(rootView, id);
      if (farmPermissionsButton == null) {
        break missingId;
      }

      id = R.id.files_list;
      RecyclerView filesList = ViewBindings.findChildViewById(rootView, id);
      if (filesList == null) {
        break missingId;
      }

      id = R.id.fulfilledTitleTextView;
      TextView fulfilledTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (fulfilledTitleTextView == null) {
        break missingId;
      }

      id = R.id.fulfilment_and_chart_layout;
      LinearLayout fulfilmentAndChartLayout = ViewBindings.findChildViewById(rootView, id);
      if (fulfilmentAndChartLayout == null) {
        break missingId;
      }

      id = R.id.grade_edit_text;
      EditText gradeEditText = ViewBindings.findChildViewById(rootView, id);
      if (gradeEditText == null) {
        break missingId;
      }

      id = R.id.payment_terms_edit_text;
      EditText paymentTermsEditText = ViewBindings.findChildViewById(rootView, id);
      if (paymentTermsEditText == null) {
        break missingId;
      }

      id = R.id.quantity_edit_text;
      EditText quantityEditText = ViewBindings.findChildViewById(rootView, id);
      if (quantityEditText == null) {
        break missingId;
      }

      id = R.id.switchBarButton;
      ImageButton switchBarButton = ViewBindings.findChildViewById(rootView, id);
      if (switchBarButton == null) {
        break missingId;
      }

      id = R.id.textViewCommodity;
      TextView textViewCommodity = ViewBindings.findChildViewById(rootView, id);
      if (textViewCommodity == null) {
        break missingId;
      }

      id = R.id.textViewEndDate;
      TextView textViewEndDate = ViewBindings.findChildViewById(rootView, id);
      if (textViewEndDate == null) {
        break missingId;
      }

      id = R.id.textViewFulfilledAmount;
      TextView textViewFulfilledAmount = ViewBindings.findChildViewById(rootView, id);
      if (textViewFulfilledAmount == null) {
        break missingId;
      }

      id = R.id.textViewFulfilledPercentage;
      TextView textViewFulfilledPercentage = ViewBindings.findChildViewById(rootView, id);
      if (textViewFulfilledPercentage == null) {
        break missingId;
      }

      id = R.id.textViewPaymentAdjUnits;
      TextView textViewPaymentAdjUnits = ViewBindings.findChildViewById(rootView, id);
      if (textViewPaymentAdjUnits == null) {
        break missingId;
      }

      id = R.id.textViewStartDate;
      TextView textViewStartDate = ViewBindings.findChildViewById(rootView, id);
      if (textViewStartDate == null) {
        break missingId;
      }

      id = R.id.tolerance_edit_text;
      EditText toleranceEditText = ViewBindings.findChildViewById(rootView, id);
      if (toleranceEditText == null) {
        break missingId;
      }

      // Reached only after all thirty-two lookups succeed. The root is cast again for the rootView
      // argument, a cast that already passed when contractDetailContainer was set.
      return new FragmentContractBinding((ScrollView) rootView, addFile, addFileProgressBar,
          assignedFarmsLayout, assignedFarmsTextView, basePriceEditText, buyerEditText,
          changeContractTextView, contractChartButton, contractDetailContainer, contractDetailView,
          contractFulfilledProgressBar, contractNoEditText, contractPaymentLayout,
          contractPdfImageView, cropYearDisplayTextView, destinationEditText,
          dialogItemsLinearLayout, editTextNotes, farmPermissionsButton, filesList,
          fulfilledTitleTextView, fulfilmentAndChartLayout, gradeEditText, paymentTermsEditText,
          quantityEditText, switchBarButton, textViewCommodity, textViewEndDate,
          textViewFulfilledAmount, textViewFulfilledPercentage, textViewPaymentAdjUnits,
          textViewStartDate, toleranceEditText);
    }
    // Turns the stored id into a name of the form package:id/entry. If the buyer field is absent,
    // for example, the message ends in id/buyer_edit_text, and the views after it in the order go
    // unchecked.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is raised as NullPointerException rather than returned as null, so no caller
    // ever holds a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

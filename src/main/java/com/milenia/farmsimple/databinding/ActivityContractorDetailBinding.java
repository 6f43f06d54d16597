/*
 * Wraps the contractor detail layout so code can reach its call buttons, contact and address text
 * fields, notes field and scroll container through typed fields instead of repeated id lookups.
 * Both inflate overloads build the view tree from R.layout.activity_contractor_detail and pass its
 * root to bind. bind resolves every required child by id in a fixed order before the private
 * constructor stores them. Because bind throws rather than return a partial binding, every field
 * of a built instance is non-null, and so is the root returned by getRoot.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/**
 * Holds one reference per required view of the contractor detail screen; instances come only from
 * bind, because the constructor is private.
 */
public final class ActivityContractorDetailBinding implements ViewBinding {
  /**
   * Top of the inflated tree, kept private and returned by getRoot; bind casts the passed view to
   * ConstraintLayout only after every child lookup succeeds, so a root of another type fails there
   * with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public view field is assigned once in the constructor from bind's lookup of the matching
   * id (call_contractor_button for this one), so none is null on a built instance.
   */
  @NonNull
  public final ImageButton callContractorButton;

  @NonNull
  public final ImageButton callContractorEmergencyButton;

  @NonNull
  public final EditText contractorCompanyAbnEditText;

  @NonNull
  public final EditText contractorCompanyEditText;

  @NonNull
  public final EditText contractorCountryEditText;

  @NonNull
  public final EditText contractorEmailEditText;

  @NonNull
  public final EditText contractorEmergencyContactEditText;

  @NonNull
  public final EditText contractorEmergencyPhoneEditText;

  @NonNull
  public final EditText contractorFirstNameEditText;

  @NonNull
  public final EditText contractorLastNameEditText;

  @NonNull
  public final EditText contractorNotesEditText;

  @NonNull
  public final EditText contractorPhoneEditText;

  @NonNull
  public final EditText contractorPostcodeEditText;

  @NonNull
  public final EditText contractorStateEditText;

  @NonNull
  public final EditText contractorStreetLine1EditText;

  @NonNull
  public final EditText contractorStreetLine2EditText;

  @NonNull
  public final EditText contractorSuburbEditText;

  @NonNull
  public final NestedScrollView nestedScrollView;

  /**
   * Only stores references, because all null checks are done in bind beforehand; most parameters
   * are EditText, so swapping two arguments in bind's call would still compile and would wire
   * fields to the wrong views.
   */
  private ActivityContractorDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton callContractorButton,
      @NonNull ImageButton callContractorEmergencyButton,
      @NonNull EditText contractorCompanyAbnEditText,
      @NonNull EditText contractorCompanyEditText, @NonNull EditText contractorCountryEditText,
      @NonNull EditText contractorEmailEditText,
      @NonNull EditText contractorEmergencyContactEditText,
      @NonNull EditText contractorEmergencyPhoneEditText,
      @NonNull EditText contractorFirstNameEditText,
      @NonNull EditText contractorLastNameEditText, @NonNull EditText contractorNotesEditText,
      @NonNull EditText contractorPhoneEditText, @NonNull EditText contractorPostcodeEditText,
      @NonNull EditText contractorStateEditText,
      @NonNull EditText contractorStreetLine1EditText,
      @NonNull EditText contractorStreetLine2EditText,
      @NonNull EditText contractorSuburbEditText, @NonNull NestedScrollView nestedScrollView) {
    this.rootView = rootView;
    this.callContractorButton = callContractorButton;
    this.callContractorEmergencyButton = callContractorEmergencyButton;
    this.contractorCompanyAbnEditText = contractorCompanyAbnEditText;
    this.contractorCompanyEditText = contractorCompanyEditText;
    this.contractorCountryEditText = contractorCountryEditText;
    this.contractorEmailEditText = contractorEmailEditText;
    this.contractorEmergencyContactEditText = contractorEmergencyContactEditText;
    this.contractorEmergencyPhoneEditText = contractorEmergencyPhoneEditText;
    this.contractorFirstNameEditText = contractorFirstNameEditText;
    this.contractorLastNameEditText = contractorLastNameEditText;
    this.contractorNotesEditText = contractorNotesEditText;
    this.contractorPhoneEditText = contractorPhoneEditText;
    this.contractorPostcodeEditText = contractorPostcodeEditText;
    this.contractorStateEditText = contractorStateEditText;
    this.contractorStreetLine1EditText = contractorStreetLine1EditText;
    this.contractorStreetLine2EditText = contractorStreetLine2EditText;
    this.contractorSuburbEditText = contractorSuburbEditText;
    this.nestedScrollView = nestedScrollView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityContractorDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the inflater has no container from which to build the root's layout
    // params; use the three-argument form when the view goes into a known ViewGroup.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityContractorDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached and attaches afterwards, so root is the layout's own root rather
    // than parent; parent is still passed so the inflater can create layout params that suit it.
    View root = inflater.inflate(R.layout.activity_contractor_detail, parent, false);
    // With attachToParent true, parent must be non-null, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the addView, so if a required view is missing the exception is thrown with
    // root already attached to parent.
    return bind(root);
  }

  /**
   * Checks ids in alphabetical order and stops at the first absent one, so the error names only
   * that id; for example, with call_contractor_button and nestedScrollView both absent, the
   * message mentions call_contractor_button.
   */
  @NonNull
  public static ActivityContractorDetailBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.call_contractor_button;
      // ViewBindings.findChildViewById returns null when the id is not found, and the check below
      // turns that into a jump out of the labelled block with id still holding the failed id.
      ImageButton callContractorButton = ViewBindings.findChildViewById(rootView, id);
      if (callContractorButton == null) {
        break missingId;
      }

      id = R.id.call_contractor_emergency_button;
      ImageButton callContractorEmergencyButton = ViewBindings.findChildViewById(rootView, id);
      if (callContractorEmergencyButton == null) {
        break missingId;
      }

      id = R.id.contractor_company_abn_edit_text;
      EditText contractorCompanyAbnEditText = ViewBindings.findChildViewById(rootView, id);
      if (contractorCompanyAbnEditText == null) {
        break missingId;
      }

      id = R.id.contractor_company_edit_text;
      EditText contractorCompanyEditText = ViewBindings.findChildViewById(rootView, id);
      if (contractorCompanyEditText == null) {
        break missingId;
      }

      id = R.id.contractor_country_edit_text;
      EditText contractorCountryEditText = ViewBindings.findChildViewById(rootView, id);
      if (contractorCountryEditText == null) {
        break missingId;
      }

      id = R.id.contractor_email_edit_text;
      EditText contractorEmailEditText = ViewBindings.findChildViewById(rootView, id);
      if (contractorEmailEditText == null) {
        break missingId;
      }

      id = R.id.contractor_emergency_contact_edit_text;
      EditText contractorEmergencyContactEditText = ViewBindings.findChildViewById(rootView, id);
      if (contractorEmergencyContactEditText == null) {
        break missingId;
      }

      id = R.id.contractor_emergency_phone_edit_text;
      EditText contractorEmergencyPhoneEditText = ViewBindings.findChildViewById(rootView, id);
      if (contractorEmergencyPhoneEditText == null) {
        break missingId;
      }

      id = R.id.contractor_first_name_edit_text;
      EditText contractorFirstNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (contractorFirstNameEditText == null) {
        break missingId;
      }

      id = R.id.contractor_last_name_edit_text;
      EditText contractorLastNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (contractorLastNameEditText == null) {
        break missingId;
      }

      id = R.id.contractor_notes_edit_text;
      EditText contractorNotesEditText = ViewBindings.findChildViewById(rootView, id);
      if (contractorNotesEditText == null) {
        break missingId;
      }

      id = R.id.contractor_phone_edit_text;
      EditText contractorPhoneEditText = ViewBindings.findChildViewById(rootView, id);
      if (contractorPhoneEditText == null) {
        break missingId;
      }

      id = R.id.contractor_postcode_edit_text;
      EditText contractorPostcodeEditText = ViewBindings.findChildViewById(rootView, id);
      if (contractorPostcodeEditText == null) {
        break missingId;
      }

      id = R.id.contractor_state_edit_text;
      EditText contractorStateEditText = ViewBindings.findChildViewById(rootView, id);
      if (contractorStateEditText == null) {
        break missingId;
      }

      id = R.id.contractor_street_line1_edit_text;
      EditText contractorStreetLine1EditText = ViewBindings.findChildViewById(rootView, id);
      if (contractorStreetLine1EditText == null) {
        break missingId;
      }

      id = R.id.contractor_street_line2_edit_text;
      EditText contractorStreetLine2EditText = ViewBindings.findChildViewById(rootView, id);
      if (contractorStreetLine2EditText == null) {
        break missingId;
      }

      id = R.id.contractor_suburb_edit_text;
      EditText contractorSuburbEditText = ViewBindings.findChildViewById(rootView, id);
      if (contractorSuburbEditText == null) {
        break missingId;
      }

      id = R.id.nestedScrollView;
      // Its id is camel case, unlike the others, so it is referenced as R.id.nestedScrollView and
      // sorts after all the contractor_ ids, which makes it the last one checked.
      NestedScrollView nestedScrollView = ViewBindings.findChildViewById(rootView, id);
      if (nestedScrollView == null) {
        break missingId;
      }

      // Reached only after every lookup succeeded; this is the single call site of the private
      // constructor.
      return new ActivityContractorDetailBinding((ConstraintLayout) rootView, callContractorButton,
          callContractorEmergencyButton, contractorCompanyAbnEditText, contractorCompanyEditText,
          contractorCountryEditText, contractorEmailEditText, contractorEmergencyContactEditText,
          contractorEmergencyPhoneEditText, contractorFirstNameEditText,
          contractorLastNameEditText, contractorNotesEditText, contractorPhoneEditText,
          contractorPostcodeEditText, contractorStateEditText, contractorStreetLine1EditText,
          contractorStreetLine2EditText, contractorSuburbEditText, nestedScrollView);
    }
    // Converts the numeric id into its full resource name, in the package:id/entry form, so the
    // message reads like ...:id/contractor_email_edit_text instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure surfaces as a NullPointerException, so callers get no binding at all for an
    // incomplete layout rather than one with null fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

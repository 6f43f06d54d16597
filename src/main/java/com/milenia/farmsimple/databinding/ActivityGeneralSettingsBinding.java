/*
 * Binds the general settings layout to typed references: a ConstraintLayout root plus twenty-four
 * child views, among them eight text inputs, five on/off switches, one button, three image views,
 * four text views and three row containers. Both inflate methods end in bind, and bind is the only
 * caller of the private constructor, so every instance is built from views already found by id.
 * bind searches the ids one by one and throws at the first that is absent, so a returned binding
 * never holds a null field. The fields are public and final, so callers read the views directly
 * and each binding stays tied to one inflated layout.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ActivityGeneralSettingsBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; bind fills it by casting the supplied view to
   * ConstraintLayout, so the layout's top element must be of that type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout chemicalDepotUsageLayout;

  @NonNull
  public final TextView chemicalDepotUsageTextView;

  @NonNull
  public final EditText companyAbnEditText;

  @NonNull
  public final ImageView davisInstrumentsApiImageView;

  @NonNull
  public final TextView davisInstrumentsApiTextView;

  @NonNull
  public final LinearLayout davisInstrumentsLinearLayout;

  @NonNull
  public final ImageView defaultWeatherProviderImageView;

  @NonNull
  public final TextView defaultWeatherProviderTextView;

  @NonNull
  public final Button deleteSubscriptionButton;

  /**
   * Three name and phone pairs; the digit in each field name matches the digit in its resource id,
   * for example emergency_contact2_phone_edit_text fills emergencyContact2PhoneEditText, so adding
   * a fourth pair needs a new id, field, constructor parameter and lookup.
   */
  @NonNull
  public final EditText emergencyContact1NameEditText;

  @NonNull
  public final EditText emergencyContact1PhoneEditText;

  @NonNull
  public final EditText emergencyContact2NameEditText;

  @NonNull
  public final EditText emergencyContact2PhoneEditText;

  @NonNull
  public final EditText emergencyContact3NameEditText;

  @NonNull
  public final EditText emergencyContact3PhoneEditText;

  @NonNull
  public final ImageView metosApiImageView;

  @NonNull
  public final TextView metosApiTextView;

  /**
   * First of five SwitchCompat fields; each must be a SwitchCompat in the layout, not a plain
   * android.widget.Switch, or the lookup's assignment in bind throws ClassCastException.
   */
  @NonNull
  public final SwitchCompat remoteWeatherInSpraylogsSwitch;

  @NonNull
  public final LinearLayout serviceProviderLayout;

  @NonNull
  public final SwitchCompat showArchivedChemicalsSwitch;

  @NonNull
  public final SwitchCompat showArchivedEquipmentSwitch;

  @NonNull
  public final SwitchCompat showArchivedFertilisersSwitch;

  @NonNull
  public final SwitchCompat spraylogsRequireApprovalSwitch;

  @NonNull
  public final EditText subscriberNameEditText;

  /**
   * Parameters follow the field order exactly, and bind passes its locals in that same order;
   * eight are EditText and five SwitchCompat, so a reordering among same-typed ones still compiles
   * but wires views to the wrong fields.
   */
  private ActivityGeneralSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout chemicalDepotUsageLayout,
      @NonNull TextView chemicalDepotUsageTextView, @NonNull EditText companyAbnEditText,
      @NonNull ImageView davisInstrumentsApiImageView,
      @NonNull TextView davisInstrumentsApiTextView,
      @NonNull LinearLayout davisInstrumentsLinearLayout,
      @NonNull ImageView defaultWeatherProviderImageView,
      @NonNull TextView defaultWeatherProviderTextView, @NonNull Button deleteSubscriptionButton,
      @NonNull EditText emergencyContact1NameEditText,
      @NonNull EditText emergencyContact1PhoneEditText,
      @NonNull EditText emergencyContact2NameEditText,
      @NonNull EditText emergencyContact2PhoneEditText,
      @NonNull EditText emergencyContact3NameEditText,
      @NonNull EditText emergencyContact3PhoneEditText, @NonNull ImageView metosApiImageView,
      @NonNull TextView metosApiTextView, @NonNull SwitchCompat remoteWeatherInSpraylogsSwitch,
      @NonNull LinearLayout serviceProviderLayout,
      @NonNull SwitchCompat showArchivedChemicalsSwitch,
      @NonNull SwitchCompat showArchivedEquipmentSwitch,
      @NonNull SwitchCompat showArchivedFertilisersSwitch,
      @NonNull SwitchCompat spraylogsRequireApprovalSwitch,
      @NonNull EditText subscriberNameEditText) {
    // Plain assignments with no null checks; the @NonNull promises hold because bind never reaches
    // this constructor after a null lookup.
    this.rootView = rootView;
    this.chemicalDepotUsageLayout = chemicalDepotUsageLayout;
    this.chemicalDepotUsageTextView = chemicalDepotUsageTextView;
    this.companyAbnEditText = companyAbnEditText;
    this.davisInstrumentsApiImageView = davisInstrumentsApiImageView;
    this.davisInstrumentsApiTextView = davisInstrumentsApiTextView;
    this.davisInstrumentsLinearLayout = davisInstrumentsLinearLayout;
    this.defaultWeatherProviderImageView = defaultWeatherProviderImageView;
    this.defaultWeatherProviderTextView = defaultWeatherProviderTextView;
    this.deleteSubscriptionButton = deleteSubscriptionButton;
    this.emergencyContact1NameEditText = emergencyContact1NameEditText;
    this.emergencyContact1PhoneEditText = emergencyContact1PhoneEditText;
    this.emergencyContact2NameEditText = emergencyContact2NameEditText;
    this.emergencyContact2PhoneEditText = emergencyContact2PhoneEditText;
    this.emergencyContact3NameEditText = emergencyContact3NameEditText;
    this.emergencyContact3PhoneEditText = emergencyContact3PhoneEditText;
    this.metosApiImageView = metosApiImageView;
    this.metosApiTextView = metosApiTextView;
    this.remoteWeatherInSpraylogsSwitch = remoteWeatherInSpraylogsSwitch;
    this.serviceProviderLayout = serviceProviderLayout;
    this.showArchivedChemicalsSwitch = showArchivedChemicalsSwitch;
    this.showArchivedEquipmentSwitch = showArchivedEquipmentSwitch;
    this.showArchivedFertilisersSwitch = showArchivedFertilisersSwitch;
    this.spraylogsRequireApprovalSwitch = spraylogsRequireApprovalSwitch;
    this.subscriberNameEditText = subscriberNameEditText;
  }

  /**
   * Covariant override of ViewBinding.getRoot, so callers get the ConstraintLayout type without a
   * cast; it is the same view that was inflated or passed to bind.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGeneralSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no parent to build the root's layout parameters from, so
    // the root's layout_ attributes are dropped until it is added somewhere; false is required
    // since there is nothing to attach to.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGeneralSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater create layout parameters for that parent type
    // without attaching; with true, inflate would return the parent instead of the new root, which
    // is not the view bind expects.
    View root = inflater.inflate(R.layout.activity_general_settings, parent, false);
    // A true attachToParent needs a non-null parent even though it is marked @Nullable; with null,
    // addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Runs after attachment, so if a view is missing the exception is thrown with the root already
    // added to parent.
    return bind(root);
  }

  /**
   * Also usable on a root inflated elsewhere, as long as it is a ConstraintLayout and holds every
   * id below among its descendants.
   */
  @NonNull
  public static ActivityGeneralSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the id before the search, so when a lookup returns null the break leaves id
    // naming that view; falling through to the return means all twenty-four were found. For
    // example, if only company_abn_edit_text is absent, the first two lookups succeed, the third
    // breaks, and the message names that id.
    missingId: {
      id = R.id.chemical_depot_usage_layout;
      // The generic result is cast to LinearLayout on assignment, so an element of another class
      // under this id throws ClassCastException here instead of reaching the null check; the same
      // holds for every lookup below.
      LinearLayout chemicalDepotUsageLayout = ViewBindings.findChildViewById(rootView, id);
      if (chemicalDepotUsageLayout == null) {
        break missingId;
      }

      id = R.id.chemical_depot_usage_text_view;
      TextView chemicalDepotUsageTextView = ViewBindings.findChildViewById(rootView, id);
      if (chemicalDepotUsageTextView == null) {
        break missingId;
      }

      id = R.id.company_abn_edit_text;
      EditText companyAbnEditText = ViewBindings.findChildViewById(rootView, id);
      if (companyAbnEditText == null) {
        break missingId;
      }

      id = R.id.davis_instruments_api_image_view;
      ImageView davisInstrumentsApiImageView = ViewBindings.findChildViewById(rootView, id);
      if (davisInstrumentsApiImageView == null) {
        break missingId;
      }

      id = R.id.davis_instruments_api_text_view;
      TextView davisInstrumentsApiTextView = ViewBindings.findChildViewById(rootView, id);
      if (davisInstrumentsApiTextView == null) {
        break missingId;
      }

      id = R.id.davis_instruments_linear_layout;
      LinearLayout davisInstrumentsLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (davisInstrumentsLinearLayout == null) {
        break missingId;
      }

      id = R.id.default_weather_provider_image_view;
      ImageView defaultWeatherProviderImageView = ViewBindings.findChildViewById(rootView, id);
      if (defaultWeatherProviderImageView == null) {
        break missingId;
      }

      id = R.id.default_weather_provider_text_view;
      TextView defaultWeatherProviderTextView = ViewBindings.findChildViewById(rootView, id);
      if (defaultWeatherProviderTextView == null) {
        break missingId;
      }

      id = R.id.delete_subscription_button;
      Button deleteSubscriptionButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteSubscriptionButton == null) {
        break missingId;
      }

      id = R.id.emergency_contact1_name_edit_text;
      EditText emergencyContact1NameEditText = ViewBindings.findChildViewById(rootView, id);
      if (emergencyContact1NameEditText == null) {
        break missingId;
      }

      id = R.id.emergency_contact1_phone_edit_text;
      EditText emergencyContact1PhoneEditText = ViewBindings.findChildViewById(rootView, id);
      if (emergencyContact1PhoneEditText == null) {
        break missingId;
      }

      id = R.id.emergency_contact2_name_edit_text;
      EditText emergencyContact2NameEditText = ViewBindings.findChildViewById(rootView, id);
      if (emergencyContact2NameEditText == null) {
        break missingId;
      }

      id = R.id.emergency_contact2_phone_edit_text;
      EditText emergencyContact2PhoneEditText = ViewBindings.findChildViewById(rootView, id);
      if (emergencyContact2PhoneEditText == null) {
        break missingId;
      }

      id = R.id.emergency_contact3_name_edit_text;
      EditText emergencyContact3NameEditText = ViewBindings.findChildViewById(rootView, id);
      if (emergencyContact3NameEditText == null) {
        break missingId;
      }

      id = R.id.emergency_contact3_phone_edit_text;
      EditText emergencyContact3PhoneEditText = ViewBindings.findChildViewById(rootView, id);
      if (emergencyContact3PhoneEditText == null) {
        break missingId;
      }

      id = R.id.metos_api_image_view;
      ImageView metosApiImageView = ViewBindings.findChildViewById(rootView, id);
      if (metosApiImageView == null) {
        break missingId;
      }

      id = R.id.metos_api_text_view;
      TextView metosApiTextView = ViewBindings.findChildViewById(rootView, id);
      if (metosApiTextView == null) {
        break missingId;
      }

      id = R.id.remote_weather_in_spraylogs_switch;
      SwitchCompat remoteWeatherInSpraylogsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (remoteWeatherInSpraylogsSwitch == null) {
        break missingId;
      }

      id = R.id.service_provider_layout;
      LinearLayout serviceProviderLayout = ViewBindings.findChildViewById(rootView, id);
      if (serviceProviderLayout == null) {
        break missingId;
      }

      id = R.id.show_archived_chemicals_switch;
      SwitchCompat showArchivedChemicalsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (showArchivedChemicalsSwitch == null) {
        break missingId;
      }

      id = R.id.show_archived_equipment_switch;
      SwitchCompat showArchivedEquipmentSwitch = ViewBindings.findChildViewById(rootView, id);
      if (showArchivedEquipmentSwitch == null) {
        break missingId;
      }

      id = R.id.show_archived_fertilisers_switch;
      SwitchCompat showArchivedFertilisersSwitch = ViewBindings.findChildViewById(rootView, id);
      if (showArchivedFertilisersSwitch == null) {
        break missingId;
      }

      id = R.id.spraylogs_require_approval_switch;
      SwitchCompat spraylogsRequireApprovalSwitch = ViewBindings.findChildViewById(rootView, id);
      if (spraylogsRequireApprovalSwitch == null) {
        break missingId;
      }

      id = R.id.subscriber_name_edit_text;
      EditText subscriberNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (subscriberNameEditText == null) {
        break missingId;
      }

      // The root cast runs only after all lookups succeed, so a layout with a different root type
      // fails here with ClassCastException rather than with the missing-view message.
      return new ActivityGeneralSettingsBinding((ConstraintLayout) rootView,
          chemicalDepotUsageLayout, chemicalDepotUsageTextView, companyAbnEditText,
          davisInstrumentsApiImageView, davisInstrumentsApiTextView, davisInstrumentsLinearLayout,
          defaultWeatherProviderImageView, defaultWeatherProviderTextView, deleteSubscriptionButton,
          emergencyContact1NameEditText, emergencyContact1PhoneEditText,
          emergencyContact2NameEditText, emergencyContact2PhoneEditText,
          emergencyContact3NameEditText, emergencyContact3PhoneEditText, metosApiImageView,
          metosApiTextView, remoteWeatherInSpraylogsSwitch, serviceProviderLayout,
          showArchivedChemicalsSwitch, showArchivedEquipmentSwitch, showArchivedFertilisersSwitch,
          spraylogsRequireApprovalSwitch, subscriberNameEditText);
    }
    // Turns the integer id into its full resource name, in the form package:id/entry, so the
    // message shows the layout id name rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view in lookup order is reported; if several are absent, each must be
    // restored before the next shows up in the message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

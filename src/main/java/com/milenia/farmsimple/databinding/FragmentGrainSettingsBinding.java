/*
 * Wraps an inflated fragment_grain_settings view tree, whose root is a LinearLayout, in an object
 * holding typed references to seven of its child views. Callers either use inflate, which builds
 * the view tree and passes it to bind, or call bind directly on a view they already have. bind
 * looks up every child by id and throws if any one is absent, so a returned object always has
 * every field set. The fields are final and are set once in the private constructor.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentGrainSettingsBinding implements ViewBinding {
  /**
   * The root of the inflated layout; it is exposed through getRoot rather than as a public field.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView addCropYearButton;

  @NonNull
  public final TextView addGrowerRegistrationButton;

  @NonNull
  public final ImageView grainSettingsInfoImage;

  @NonNull
  public final RecyclerView settingsCropYearsList;

  @NonNull
  public final RecyclerView settingsGrowerRegistrationsList;

  @NonNull
  public final EditText ticketDisclaimerEditText;

  @NonNull
  public final View view;

  /**
   * Private so that instances come only from bind, which has already checked that every argument
   * was found in the layout.
   */
  private FragmentGrainSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView addCropYearButton, @NonNull TextView addGrowerRegistrationButton,
      @NonNull ImageView grainSettingsInfoImage, @NonNull RecyclerView settingsCropYearsList,
      @NonNull RecyclerView settingsGrowerRegistrationsList,
      @NonNull EditText ticketDisclaimerEditText, @NonNull View view) {
    this.rootView = rootView;
    this.addCropYearButton = addCropYearButton;
    this.addGrowerRegistrationButton = addGrowerRegistrationButton;
    this.grainSettingsInfoImage = grainSettingsInfoImage;
    this.settingsCropYearsList = settingsCropYearsList;
    this.settingsGrowerRegistrationsList = settingsGrowerRegistrationsList;
    this.ticketDisclaimerEditText = ticketDisclaimerEditText;
    this.view = view;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGrainSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent means the root gets no layout params from a container and is
    // attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGrainSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here, so the inflater returns the inflated root itself rather than the
    // parent; the parent is still used to build the root's layout params.
    View root = inflater.inflate(R.layout.fragment_grain_settings, parent, false);
    // When attachToParent is true, parent must be non-null, or this addView call throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGrainSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the id before searching, so when a lookup returns null and breaks out of
    // this block, id names the first missing view in this order; for example, if
    // add_crop_year_button is found but add_grower_registration_button is not, id ends as the
    // latter and no later lookups run.
    missingId: {
      id = R.id.add_crop_year_button;
      TextView addCropYearButton = ViewBindings.findChildViewById(rootView, id);
      if (addCropYearButton == null) {
        break missingId;
      }

      id = R.id.add_grower_registration_button;
      TextView addGrowerRegistrationButton = ViewBindings.findChildViewById(rootView, id);
      if (addGrowerRegistrationButton == null) {
        break missingId;
      }

      id = R.id.grain_settings_info_image;
      ImageView grainSettingsInfoImage = ViewBindings.findChildViewById(rootView, id);
      if (grainSettingsInfoImage == null) {
        break missingId;
      }

      id = R.id.settings_crop_years_list;
      RecyclerView settingsCropYearsList = ViewBindings.findChildViewById(rootView, id);
      if (settingsCropYearsList == null) {
        break missingId;
      }

      id = R.id.settings_grower_registrations_list;
      RecyclerView settingsGrowerRegistrationsList = ViewBindings.findChildViewById(rootView, id);
      if (settingsGrowerRegistrationsList == null) {
        break missingId;
      }

      id = R.id.ticket_disclaimer_edit_text;
      EditText ticketDisclaimerEditText = ViewBindings.findChildViewById(rootView, id);
      if (ticketDisclaimerEditText == null) {
        break missingId;
      }

      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      // The cast assumes the root is a LinearLayout; any other root type throws ClassCastException
      // here instead of the missing-id exception.
      return new FragmentGrainSettingsBinding((LinearLayout) rootView, addCropYearButton,
          addGrowerRegistrationButton, grainSettingsInfoImage, settingsCropYearsList,
          settingsGrowerRegistrationsList, ticketDisclaimerEditText, view);
    }
    // Reached only through a break; getResourceName turns the stored numeric id into its resource
    // name, so the message says which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed, non-null access to the views of the fragment_home layout, whose root is a
 * ScrollView. The inflate overloads build the hierarchy from R.layout.fragment_home and pass its
 * root to bind, the only caller of the private constructor. bind searches below the root for each
 * required id in a fixed order and throws a NullPointerException naming the first one it cannot
 * find. The root itself fills homeContainer, and all fields are final, so the binding is fixed
 * once bind returns.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/**
 * Each public field holds one view from the layout, named by camel-casing its id. The three
 * emergency contact groups repeat the same trio of name text, phone view and container.
 */
public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button actionsListButton;

  @NonNull
  public final Button currentWeatherButton;

  @NonNull
  public final TextView emergencyContact1NameText;

  /**
   * Declared as TextView though its id names a button, so the layout may use any TextView subclass
   * here, Button included.
   */
  @NonNull
  public final TextView emergencyContact1PhoneButton;

  @NonNull
  public final LinearLayout emergencyContact1View;

  @NonNull
  public final TextView emergencyContact2NameText;

  @NonNull
  public final TextView emergencyContact2PhoneButton;

  @NonNull
  public final LinearLayout emergencyContact2View;

  @NonNull
  public final TextView emergencyContact3NameText;

  @NonNull
  public final TextView emergencyContact3PhoneButton;

  @NonNull
  public final LinearLayout emergencyContact3View;

  @NonNull
  public final Button farmActivityButton;

  /**
   * Filled from the root rather than by id lookup.
   */
  @NonNull
  public final ScrollView homeContainer;

  @NonNull
  public final TextView jobsAssignedToYouText;

  @NonNull
  public final TextView jobsOpenText;

  @NonNull
  public final Button mapViewButton;

  @NonNull
  public final TextView sprayLogsAssignedToYouText;

  @NonNull
  public final TextView sprayLogsOpenText;

  /**
   * Only copies references. bind passes views in this parameter order, and because many of them
   * share a type, a swapped argument would still compile.
   */
  private FragmentHomeBinding(@NonNull ScrollView rootView, @NonNull Button actionsListButton,
      @NonNull Button currentWeatherButton, @NonNull TextView emergencyContact1NameText,
      @NonNull TextView emergencyContact1PhoneButton,
      @NonNull LinearLayout emergencyContact1View,
      @NonNull TextView emergencyContact2NameText,
      @NonNull TextView emergencyContact2PhoneButton,
      @NonNull LinearLayout emergencyContact2View,
      @NonNull TextView emergencyContact3NameText,
      @NonNull TextView emergencyContact3PhoneButton,
      @NonNull LinearLayout emergencyContact3View, @NonNull Button farmActivityButton,
      @NonNull ScrollView homeContainer, @NonNull TextView jobsAssignedToYouText,
      @NonNull TextView jobsOpenText, @NonNull Button mapViewButton,
      @NonNull TextView sprayLogsAssignedToYouText, @NonNull TextView sprayLogsOpenText) {
    this.rootView = rootView;
    this.actionsListButton = actionsListButton;
    this.currentWeatherButton = currentWeatherButton;
    this.emergencyContact1NameText = emergencyContact1NameText;
    this.emergencyContact1PhoneButton = emergencyContact1PhoneButton;
    this.emergencyContact1View = emergencyContact1View;
    this.emergencyContact2NameText = emergencyContact2NameText;
    this.emergencyContact2PhoneButton = emergencyContact2PhoneButton;
    this.emergencyContact2View = emergencyContact2View;
    this.emergencyContact3NameText = emergencyContact3NameText;
    this.emergencyContact3PhoneButton = emergencyContact3PhoneButton;
    this.emergencyContact3View = emergencyContact3View;
    this.farmActivityButton = farmActivityButton;
    this.homeContainer = homeContainer;
    this.jobsAssignedToYouText = jobsAssignedToYouText;
    this.jobsOpenText = jobsOpenText;
    this.mapViewButton = mapViewButton;
    this.sprayLogsAssignedToYouText = sprayLogsAssignedToYouText;
    this.sprayLogsOpenText = sprayLogsOpenText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the layout root itself; the parent only
    // supplies layout parameters until the explicit attach below.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    // A true attachToParent with a null parent throws a NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      // id is set before each search so that a break leaves it naming the view that was not found.
      id = R.id.actions_list_button;
      Button actionsListButton = ViewBindings.findChildViewById(rootView, id);
      if (actionsListButton == null) {
        break missingId;
      }

      id = R.id.current_weather_button;
      Button currentWeatherButton = ViewBindings.findChildViewById(rootView, id);
      if (currentWeatherButton == null) {
        break missingId;
      }

      id = R.id.emergency_contact1_name_text;
      TextView emergencyContact1NameText = ViewBindings.findChildViewById(rootView, id);
      if (emergencyContact1NameText == null) {
        break missingId;
      }

      id = R.id.emergency_contact1_phone_button;
      TextView emergencyContact1PhoneButton = ViewBindings.findChildViewById(rootView, id);
      if (emergencyContact1PhoneButton == null) {
        break missingId;
      }

      id = R.id.emergency_contact1_view;
      LinearLayout emergencyContact1View = ViewBindings.findChildViewById(rootView, id);
      if (emergencyContact1View == null) {
        break missingId;
      }

      id = R.id.emergency_contact2_name_text;
      TextView emergencyContact2NameText = ViewBindings.findChildViewById(rootView, id);
      if (emergencyContact2NameText == null) {
        break missingId;
      }

      id = R.id.emergency_contact2_phone_button;
      TextView emergencyContact2PhoneButton = ViewBindings.findChildViewById(rootView, id);
      if (emergencyContact2PhoneButton == null) {
        break missingId;
      }

      id = R.id.emergency_contact2_view;
      LinearLayout emergencyContact2View = ViewBindings.findChildViewById(rootView, id);
      if (emergencyContact2View == null) {
        break missingId;
      }

      id = R.id.emergency_contact3_name_text;
      TextView emergencyContact3NameText = ViewBindings.findChildViewById(rootView, id);
      if (emergencyContact3NameText == null) {
        break missingId;
      }

      id = R.id.emergency_contact3_phone_button;
      TextView emergencyContact3PhoneButton = ViewBindings.findChildViewById(rootView, id);
      if (emergencyContact3PhoneButton == null) {
        break missingId;
      }

      id = R.id.emergency_contact3_view;
      LinearLayout emergencyContact3View = ViewBindings.findChildViewById(rootView, id);
      if (emergencyContact3View == null) {
        break missingId;
      }

      id = R.id.farm_activity_button;
      Button farmActivityButton = ViewBindings.findChildViewById(rootView, id);
      if (farmActivityButton == null) {
        break missingId;
      }

      // No lookup and no change to id here. A root that is not a ScrollView throws a
      // ClassCastException, after the preceding lookups have passed.
      ScrollView homeContainer = (ScrollView) rootView;

      id = R.id.jobs_assigned_to_you_text;
      TextView jobsAssignedToYouText = ViewBindings.findChildViewById(rootView, id);
      if (jobsAssignedToYouText == null) {
        break missingId;
      }

      id = R.id.jobs_open_text;
      TextView jobsOpenText = ViewBindings.findChildViewById(rootView, id);
      if (jobsOpenText == null) {
        break missingId;
      }

      id = R.id.map_view_button;
      Button mapViewButton = ViewBindings.findChildViewById(rootView, id);
      if (mapViewButton == null) {
        break missingId;
      }

      id = R.id.spray_logs_assigned_to_you_text;
      TextView sprayLogsAssignedToYouText = ViewBindings.findChildViewById(rootView, id);
      if (sprayLogsAssignedToYouText == null) {
        break missingId;
      }

      // This is the last required view; past this check every field has a view.
      id = R.id.spray_logs_open_text;
      TextView sprayLogsOpenText = ViewBindings.findChildViewById(rootView, id);
      if (sprayLogsOpenText == null) {
        break missingId;
      }

      // Every lookup succeeded. The root is cast again for rootView, so rootView and homeContainer
      // hold one object.
      return new FragmentHomeBinding((ScrollView) rootView, actionsListButton, currentWeatherButton,
          emergencyContact1NameText, emergencyContact1PhoneButton, emergencyContact1View,
          emergencyContact2NameText, emergencyContact2PhoneButton, emergencyContact2View,
          emergencyContact3NameText, emergencyContact3PhoneButton, emergencyContact3View,
          farmActivityButton, homeContainer, jobsAssignedToYouText, jobsOpenText, mapViewButton,
          sprayLogsAssignedToYouText, sprayLogsOpenText);
    }
    // Reached only by a break. getResourceName turns the numeric id into a package:type/entry name
    // for the message, for example one ending in id/jobs_open_text if that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning a partial binding, since every field is declared non-null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds typed references to the views of the fragment_conditions layout, so callers can reach them
 * without looking each one up. Either inflate overload builds the view tree and passes its root to
 * bind. bind finds every required child by id, throws at the first one absent, and otherwise
 * returns a binding whose fields all point into that one tree. The root must be a ScrollView,
 * because bind casts it and getRoot returns it as one. Instances hold nothing beyond these final
 * references, set once in the private constructor.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/**
 * Only bind creates instances, through the private constructor, so each instance has all fourteen
 * child views found and non-null.
 */
public final class FragmentConditionsBinding implements ViewBinding {
  /**
   * The inflated layout's root, which getRoot hands back as the view to display.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText airTempEditText;

  @NonNull
  public final TextView airTempUnitsTextView;

  @NonNull
  public final Button changeProviderButton;

  @NonNull
  public final Button chooseStationButton;

  @NonNull
  public final TextView conditionsDateTextView;

  @NonNull
  public final TextView conditionsTimeTextView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final Button nearestStationButton;

  @NonNull
  public final EditText relativeHumidityEditText;

  @NonNull
  public final LinearLayout remoteWeatherLinearLayout;

  /**
   * Its declared type is LinearLayout, so code using it gets only LinearLayout and View methods
   * without a cast.
   */
  @NonNull
  public final LinearLayout retrieveWeatherProgress;

  @NonNull
  public final TextView windDirectionFromTextView;

  @NonNull
  public final EditText windSpeedEditText;

  @NonNull
  public final TextView windSpeedUnitsTextView;

  /**
   * Private, so bind is the only way in; it takes views already checked for null and stores them
   * unchanged.
   */
  private FragmentConditionsBinding(@NonNull ScrollView rootView,
      @NonNull EditText airTempEditText, @NonNull TextView airTempUnitsTextView,
      @NonNull Button changeProviderButton, @NonNull Button chooseStationButton,
      @NonNull TextView conditionsDateTextView, @NonNull TextView conditionsTimeTextView,
      @NonNull ImageView imageView, @NonNull Button nearestStationButton,
      @NonNull EditText relativeHumidityEditText, @NonNull LinearLayout remoteWeatherLinearLayout,
      @NonNull LinearLayout retrieveWeatherProgress, @NonNull TextView windDirectionFromTextView,
      @NonNull EditText windSpeedEditText, @NonNull TextView windSpeedUnitsTextView) {
    this.rootView = rootView;
    this.airTempEditText = airTempEditText;
    this.airTempUnitsTextView = airTempUnitsTextView;
    this.changeProviderButton = changeProviderButton;
    this.chooseStationButton = chooseStationButton;
    this.conditionsDateTextView = conditionsDateTextView;
    this.conditionsTimeTextView = conditionsTimeTextView;
    this.imageView = imageView;
    this.nearestStationButton = nearestStationButton;
    this.relativeHumidityEditText = relativeHumidityEditText;
    this.remoteWeatherLinearLayout = remoteWeatherLinearLayout;
    this.retrieveWeatherProgress = retrieveWeatherProgress;
    this.windDirectionFromTextView = windDirectionFromTextView;
    this.windSpeedEditText = windSpeedEditText;
    this.windSpeedUnitsTextView = windSpeedUnitsTextView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentConditionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is attached
    // to nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConditionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed as false even when attaching. With true, LayoutInflater.inflate
    // would return the parent instead of the layout's root, and bind would search and cast the
    // wrong view. Passing parent still lets the inflater build layout params suited to it.
    View root = inflater.inflate(R.layout.fragment_conditions, parent, false);
    // parent must be non-null when attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each required child in a fixed order and returns a binding only when all are present;
   * the first absent id in that order is the one reported. rootView must be a ScrollView, or the
   * cast at construction throws ClassCastException after every lookup has succeeded.
   */
  @NonNull
  public static FragmentConditionsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // id is set before each lookup so that, when a break leaves the block, it still holds the id
      // that was not found. findChildViewById searches the root's children and their descendants,
      // not the root itself.
      id = R.id.air_temp_edit_text;
      EditText airTempEditText = ViewBindings.findChildViewById(rootView, id);
      if (airTempEditText == null) {
        break missingId;
      }

      id = R.id.air_temp_units_text_view;
      TextView airTempUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (airTempUnitsTextView == null) {
        break missingId;
      }

      id = R.id.change_provider_button;
      Button changeProviderButton = ViewBindings.findChildViewById(rootView, id);
      if (changeProviderButton == null) {
        break missingId;
      }

      id = R.id.choose_station_button;
      Button chooseStationButton = ViewBindings.findChildViewById(rootView, id);
      if (chooseStationButton == null) {
        break missingId;
      }

      id = R.id.conditions_date_text_view;
      TextView conditionsDateTextView = ViewBindings.findChildViewById(rootView, id);
      if (conditionsDateTextView == null) {
        break missingId;
      }

      id = R.id.conditions_time_text_view;
      TextView conditionsTimeTextView = ViewBindings.findChildViewById(rootView, id);
      if (conditionsTimeTextView == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.nearest_station_button;
      Button nearestStationButton = ViewBindings.findChildViewById(rootView, id);
      if (nearestStationButton == null) {
        break missingId;
      }

      id = R.id.relative_humidity_edit_text;
      EditText relativeHumidityEditText = ViewBindings.findChildViewById(rootView, id);
      if (relativeHumidityEditText == null) {
        break missingId;
      }

      id = R.id.remote_weather_linear_layout;
      LinearLayout remoteWeatherLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (remoteWeatherLinearLayout == null) {
        break missingId;
      }

      id = R.id.retrieve_weather_progress;
      LinearLayout retrieveWeatherProgress = ViewBindings.findChildViewById(rootView, id);
      if (retrieveWeatherProgress == null) {
        break missingId;
      }

      id = R.id.wind_direction_from_text_view;
      TextView windDirectionFromTextView = ViewBindings.findChildViewById(rootView, id);
      if (windDirectionFromTextView == null) {
        break missingId;
      }

      id = R.id.wind_speed_edit_text;
      EditText windSpeedEditText = ViewBindings.findChildViewById(rootView, id);
      if (windSpeedEditText == null) {
        break missingId;
      }

      id = R.id.wind_speed_units_text_view;
      TextView windSpeedUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (windSpeedUnitsTextView == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups succeeded; this cast is the only check on the
      // root's own type.
      return new FragmentConditionsBinding((ScrollView) rootView, airTempEditText,
          airTempUnitsTextView, changeProviderButton, chooseStationButton, conditionsDateTextView,
          conditionsTimeTextView, imageView, nearestStationButton, relativeHumidityEditText,
          remoteWeatherLinearLayout, retrieveWeatherProgress, windDirectionFromTextView,
          windSpeedEditText, windSpeedUnitsTextView);
    }
    // getResourceName turns the numeric id into a readable name of the form package:id/entry, for
    // example ending in id/air_temp_edit_text when the first lookup fails.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view raises NullPointerException instead of yielding a null binding, so callers
    // never get a half-filled instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

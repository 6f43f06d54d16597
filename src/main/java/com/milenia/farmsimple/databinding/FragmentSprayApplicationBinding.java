/*
 * Gives typed references to the views of the fragment_spray_application layout, whose root is a
 * ScrollView. Both inflate overloads inflate the layout and then call bind, and callers that
 * already hold the inflated tree can call bind directly. bind looks up 23 required child ids in a
 * fixed order. It builds the object only when every lookup succeeds, and the first absent id ends
 * the search and is named in the thrown exception. The finished binding is immutable: each field
 * is final and is set once by the private constructor.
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
 * The constructor is private, so instances come only from bind. That is what lets every public
 * view field be declared non-null.
 */
public final class FragmentSprayApplicationBinding implements ViewBinding {
  /**
   * This is the value returned by getRoot. bind casts the given root to ScrollView, so a layout
   * with a root of another class fails with a ClassCastException, not with the missing-view
   * exception.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The view fields are public and final so callers can use them directly. bind has already
   * checked that each one exists, so callers need no null check before using them.
   */
  @NonNull
  public final EditText airTempEditText;

  @NonNull
  public final TextView airTempUnitsTextView;

  @NonNull
  public final TextView applicationPaddockTextView;

  @NonNull
  public final TextView calcDeltaTTextView;

  @NonNull
  public final Button changeProviderButton;

  @NonNull
  public final Button chooseStationButton;

  @NonNull
  public final EditText deltaTEditText;

  @NonNull
  public final LinearLayout deltaTLayout;

  @NonNull
  public final TextView deltaTRecommendationText;

  @NonNull
  public final TextView deltaTSeparatorText;

  @NonNull
  public final TextView dropletSizeTextView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final Button nearestStationButton;

  @NonNull
  public final EditText operatingPressureEditText;

  @NonNull
  public final TextView operatingPressureUnitsTextView;

  @NonNull
  public final EditText relativeHumidityEditText;

  @NonNull
  public final LinearLayout remoteWeatherLinearLayout;

  @NonNull
  public final LinearLayout retrieveWeatherProgress;

  @NonNull
  public final TextView sprayApplicationStartedDateTextView;

  @NonNull
  public final TextView sprayApplicationStartedTimeTextView;

  @NonNull
  public final TextView windDirectionFromTextView;

  @NonNull
  public final EditText windSpeedEditText;

  @NonNull
  public final TextView windSpeedUnitsTextView;

  /**
   * The constructor only stores its arguments and makes no checks. It relies on bind passing
   * non-null views, in the same order as the parameter list.
   */
  private FragmentSprayApplicationBinding(@NonNull ScrollView rootView,
      @NonNull EditText airTempEditText, @NonNull TextView airTempUnitsTextView,
      @NonNull TextView applicationPaddockTextView, @NonNull TextView calcDeltaTTextView,
      @NonNull Button changeProviderButton, @NonNull Button chooseStationButton,
      @NonNull EditText deltaTEditText, @NonNull LinearLayout deltaTLayout,
      @NonNull TextView deltaTRecommendationText, @NonNull TextView deltaTSeparatorText,
      @NonNull TextView dropletSizeTextView, @NonNull ImageView imageView,
      @NonNull Button nearestStationButton, @NonNull EditText operatingPressureEditText,
      @NonNull TextView operatingPressureUnitsTextView,
      @NonNull EditText relativeHumidityEditText,
      @NonNull LinearLayout remoteWeatherLinearLayout,
      @NonNull LinearLayout retrieveWeatherProgress,
      @NonNull TextView sprayApplicationStartedDateTextView,
      @NonNull TextView sprayApplicationStartedTimeTextView,
      @NonNull TextView windDirectionFromTextView, @NonNull EditText windSpeedEditText,
      @NonNull TextView windSpeedUnitsTextView) {
    this.rootView = rootView;
    this.airTempEditText = airTempEditText;
    this.airTempUnitsTextView = airTempUnitsTextView;
    this.applicationPaddockTextView = applicationPaddockTextView;
    this.calcDeltaTTextView = calcDeltaTTextView;
    this.changeProviderButton = changeProviderButton;
    this.chooseStationButton = chooseStationButton;
    this.deltaTEditText = deltaTEditText;
    this.deltaTLayout = deltaTLayout;
    this.deltaTRecommendationText = deltaTRecommendationText;
    this.deltaTSeparatorText = deltaTSeparatorText;
    this.dropletSizeTextView = dropletSizeTextView;
    this.imageView = imageView;
    this.nearestStationButton = nearestStationButton;
    this.operatingPressureEditText = operatingPressureEditText;
    this.operatingPressureUnitsTextView = operatingPressureUnitsTextView;
    this.relativeHumidityEditText = relativeHumidityEditText;
    this.remoteWeatherLinearLayout = remoteWeatherLinearLayout;
    this.retrieveWeatherProgress = retrieveWeatherProgress;
    this.sprayApplicationStartedDateTextView = sprayApplicationStartedDateTextView;
    this.sprayApplicationStartedTimeTextView = sprayApplicationStartedTimeTextView;
    this.windDirectionFromTextView = windDirectionFromTextView;
    this.windSpeedEditText = windSpeedEditText;
    this.windSpeedUnitsTextView = windSpeedUnitsTextView;
  }

  /**
   * This narrows the View returned by ViewBinding's getRoot to ScrollView, so callers get the
   * scroll container without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSprayApplicationBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the root gets no layout parameters from a container and is
    // attached nowhere. The caller must add getRoot() to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSprayApplicationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so parent only supplies layout parameters. The root is attached
    // separately below so that bind receives the layout's own root, since inflate with attach set
    // to true would return the parent instead.
    View root = inflater.inflate(R.layout.fragment_spray_application, parent, false);
    // When attachToParent is true, parent must not be null, because it is dereferenced here
    // without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSprayApplicationBinding bind(@NonNull View rootView) {
    // id is declared outside the labeled block so that, after a break, it still holds the id whose
    // lookup just failed. The code after the block turns that id into the exception message.
    int id;
    // The labeled block has one failure exit. Any lookup that returns null breaks out to the
    // throw, and only a run where every lookup succeeds reaches the return inside the block.
    missingId: {
      // Lookups run in declaration order and stop at the first miss. For example, if the first
      // five ids are found but choose_station_button is absent, the block is left with id equal to
      // R.id.choose_station_button, and the 17 later ids are never searched.
      id = R.id.air_temp_edit_text;
      // findChildViewById searches the views under rootView and returns null when none has this
      // id. The result is assigned to the declared widget class, so a view of an unrelated class
      // with this id would fail at the assignment with a ClassCastException.
      EditText airTempEditText = ViewBindings.findChildViewById(rootView, id);
      if (airTempEditText == null) {
        break missingId;
      }

      id = R.id.air_temp_units_text_view;
      TextView airTempUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (airTempUnitsTextView == null) {
        break missingId;
      }

      id = R.id.application_paddock_text_view;
      TextView applicationPaddockTextView = ViewBindings.findChildViewById(rootView, id);
      if (applicationPaddockTextView == null) {
        break missingId;
      }

      id = R.id.calc_delta_t_text_view;
      TextView calcDeltaTTextView = ViewBindings.findChildViewById(rootView, id);
      if (calcDeltaTTextView == null) {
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

      id = R.id.delta_t_edit_text;
      EditText deltaTEditText = ViewBindings.findChildViewById(rootView, id);
      if (deltaTEditText == null) {
        break missingId;
      }

      id = R.id.delta_t_layout;
      LinearLayout deltaTLayout = ViewBindings.findChildViewById(rootView, id);
      if (deltaTLayout == null) {
        break missingId;
      }

      id = R.id.delta_t_recommendation_text;
      TextView deltaTRecommendationText = ViewBindings.findChildViewById(rootView, id);
      if (deltaTRecommendationText == null) {
        break missingId;
      }

      id = R.id.delta_t_separator_text;
      TextView deltaTSeparatorText = ViewBindings.findChildViewById(rootView, id);
      if (deltaTSeparatorText == null) {
        break missingId;
      }

      id = R.id.droplet_size_text_view;
      TextView dropletSizeTextView = ViewBindings.findChildViewById(rootView, id);
      if (dropletSizeTextView == null) {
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

      id = R.id.operating_pressure_edit_text;
      EditText operatingPressureEditText = ViewBindings.findChildViewById(rootView, id);
      if (operatingPressureEditText == null) {
        break missingId;
      }

      id = R.id.operating_pressure_units_text_view;
      TextView operatingPressureUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (operatingPressureUnitsTextView == null) {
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

      // The declared type requires this id to belong to a LinearLayout, or a subclass of it, in
      // the layout.
      id = R.id.retrieve_weather_progress;
      LinearLayout retrieveWeatherProgress = ViewBindings.findChildViewById(rootView, id);
      if (retrieveWeatherProgress == null) {
        break missingId;
      }

      id = R.id.spray_application_started_date_text_view;
      TextView sprayApplicationStartedDateTextView = ViewBindings.findChildViewById(rootView, id);
      if (sprayApplicationStartedDateTextView == null) {
        break missingId;
      }

      id = R.id.spray_application_started_time_text_view;
      TextView sprayApplicationStartedTimeTextView = ViewBindings.findChildViewById(rootView, id);
      if (sprayApplicationStartedTimeTextView == null) {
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

      // This is reached only after all 23 lookups return views. The cast assumes rootView is the
      // ScrollView at the root of this layout, as produced by inflate.
      return new FragmentSprayApplicationBinding((ScrollView) rootView, airTempEditText,
          airTempUnitsTextView, applicationPaddockTextView, calcDeltaTTextView,
          changeProviderButton, chooseStationButton, deltaTEditText, deltaTLayout,
          deltaTRecommendationText, deltaTSeparatorText, dropletSizeTextView, imageView,
          nearestStationButton, operatingPressureEditText, operatingPressureUnitsTextView,
          relativeHumidityEditText, remoteWeatherLinearLayout, retrieveWeatherProgress,
          sprayApplicationStartedDateTextView, sprayApplicationStartedTimeTextView,
          windDirectionFromTextView, windSpeedEditText, windSpeedUnitsTextView);
    }
    // getResourceName gives the full "package:type/entry" form. If imageView were absent, the
    // message would read "Missing required view with ID: com.milenia.farmsimple:id/imageView".
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first absent view is reported, even if several are missing. A caller that catches
    // the exception learns one full resource name per attempt.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Turns the activity_current_weather layout into 22 typed view references plus a LinearLayout
 * root, so callers reach the views as fields instead of looking them up. inflate builds the view
 * tree and hands its root to bind. bind searches for every required view by ID in the fields'
 * alphabetical order and stops at the first one that is absent. Only when all are found does it
 * build the object through the private constructor. The object only holds references: text views
 * for temperature, rain, wind, humidity, delta T, station and time readings, two buttons, a scroll
 * view, a progress bar and an image.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ActivityCurrentWeatherBinding implements ViewBinding {
  /**
   * Private and reached only through getRoot, which narrows the ViewBinding return type to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The paired C/F, Mm/In and Kmh/Mph fields are separate views. bind requires every one of them,
   * so removing either half of a pair from the layout makes binding fail.
   */
  @NonNull
  public final TextView airTempCText;

  @NonNull
  public final TextView airTempFText;

  @NonNull
  public final Button changeProviderButton;

  @NonNull
  public final Button chooseStationButton;

  /**
   * The scroll view and the progress bar are both bound unconditionally. Nothing here touches
   * visibility, so which of them shows is left to the caller.
   */
  @NonNull
  public final ScrollView currentWeatherDetailsView;

  @NonNull
  public final ProgressBar currentWeatherProgressBar;

  @NonNull
  public final TextView dateText;

  @NonNull
  public final TextView deltaTRecommendationText;

  @NonNull
  public final TextView deltaTText;

  /**
   * The field name copies the layout ID imageView as written, unlike the fields that come from
   * snake_case IDs.
   */
  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView observationTimeText;

  @NonNull
  public final TextView rainfallInText;

  @NonNull
  public final TextView rainfallMmText;

  @NonNull
  public final TextView relativeHumidityText;

  @NonNull
  public final TextView stationIdText;

  @NonNull
  public final TextView stationNameText;

  @NonNull
  public final TextView timeText;

  @NonNull
  public final TextView windDirectionFromText;

  @NonNull
  public final TextView windSpeedKmhText;

  @NonNull
  public final TextView windSpeedKmhUnitsText;

  @NonNull
  public final TextView windSpeedMphText;

  @NonNull
  public final TextView windSpeedMphUnitsText;

  /**
   * Private, so instances come only from bind, which has already found every argument non-null.
   * Parameters follow the fields' order and must line up one to one with the call in bind.
   */
  private ActivityCurrentWeatherBinding(@NonNull LinearLayout rootView,
      @NonNull TextView airTempCText, @NonNull TextView airTempFText,
      @NonNull Button changeProviderButton, @NonNull Button chooseStationButton,
      @NonNull ScrollView currentWeatherDetailsView,
      @NonNull ProgressBar currentWeatherProgressBar, @NonNull TextView dateText,
      @NonNull TextView deltaTRecommendationText, @NonNull TextView deltaTText,
      @NonNull ImageView imageView, @NonNull TextView observationTimeText,
      @NonNull TextView rainfallInText, @NonNull TextView rainfallMmText,
      @NonNull TextView relativeHumidityText, @NonNull TextView stationIdText,
      @NonNull TextView stationNameText, @NonNull TextView timeText,
      @NonNull TextView windDirectionFromText, @NonNull TextView windSpeedKmhText,
      @NonNull TextView windSpeedKmhUnitsText, @NonNull TextView windSpeedMphText,
      @NonNull TextView windSpeedMphUnitsText) {
    this.rootView = rootView;
    this.airTempCText = airTempCText;
    this.airTempFText = airTempFText;
    this.changeProviderButton = changeProviderButton;
    this.chooseStationButton = chooseStationButton;
    this.currentWeatherDetailsView = currentWeatherDetailsView;
    this.currentWeatherProgressBar = currentWeatherProgressBar;
    this.dateText = dateText;
    this.deltaTRecommendationText = deltaTRecommendationText;
    this.deltaTText = deltaTText;
    this.imageView = imageView;
    this.observationTimeText = observationTimeText;
    this.rainfallInText = rainfallInText;
    this.rainfallMmText = rainfallMmText;
    this.relativeHumidityText = relativeHumidityText;
    this.stationIdText = stationIdText;
    this.stationNameText = stationNameText;
    this.timeText = timeText;
    this.windDirectionFromText = windDirectionFromText;
    this.windSpeedKmhText = windSpeedKmhText;
    this.windSpeedKmhUnitsText = windSpeedKmhUnitsText;
    this.windSpeedMphText = windSpeedMphText;
    this.windSpeedMphUnitsText = windSpeedMphUnitsText;
  }

  /**
   * Returns the same LinearLayout on every call, for use wherever the whole screen's view is
   * needed.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes get no parent-specific layout
   * parameters.
   */
  @NonNull
  public static ActivityCurrentWeatherBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCurrentWeatherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build matching layout parameters
    // without adding the view. The addView below attaches it only on request, so a true flag needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.activity_current_weather, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also accepts a root inflated elsewhere. It returns only when all 22 lookups succeed; otherwise
   * it throws, so no partial binding escapes.
   */
  @NonNull
  public static ActivityCurrentWeatherBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first required view that is missing.
    int id;
    // id is declared outside the labeled block so that its value survives the break. Each step
    // assigns id before searching, so after a break it holds the ID whose lookup failed.
    missingId: {
      id = R.id.air_temp_c_text;
      // findChildViewById is generic and takes its type from this assignment. A view that has this
      // ID but is not a TextView throws ClassCastException here, not the missing-view error.
      TextView airTempCText = ViewBindings.findChildViewById(rootView, id);
      if (airTempCText == null) {
        break missingId;
      }

      id = R.id.air_temp_f_text;
      TextView airTempFText = ViewBindings.findChildViewById(rootView, id);
      if (airTempFText == null) {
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

      id = R.id.current_weather_details_view;
      ScrollView currentWeatherDetailsView = ViewBindings.findChildViewById(rootView, id);
      if (currentWeatherDetailsView == null) {
        break missingId;
      }

      id = R.id.current_weather_progress_bar;
      ProgressBar currentWeatherProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (currentWeatherProgressBar == null) {
        break missingId;
      }

      // Order decides the message: if both date_text and time_text were absent, the break here
      // reports date_text, and time_text is never checked.
      id = R.id.date_text;
      TextView dateText = ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      id = R.id.delta_t_recommendation_text;
      TextView deltaTRecommendationText = ViewBindings.findChildViewById(rootView, id);
      if (deltaTRecommendationText == null) {
        break missingId;
      }

      id = R.id.delta_t_text;
      TextView deltaTText = ViewBindings.findChildViewById(rootView, id);
      if (deltaTText == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.observation_time_text;
      TextView observationTimeText = ViewBindings.findChildViewById(rootView, id);
      if (observationTimeText == null) {
        break missingId;
      }

      id = R.id.rainfall_in_text;
      TextView rainfallInText = ViewBindings.findChildViewById(rootView, id);
      if (rainfallInText == null) {
        break missingId;
      }

      id = R.id.rainfall_mm_text;
      TextView rainfallMmText = ViewBindings.findChildViewById(rootView, id);
      if (rainfallMmText == null) {
        break missingId;
      }

      id = R.id.relative_humidity_text;
      TextView relativeHumidityText = ViewBindings.findChildViewById(rootView, id);
      if (relativeHumidityText == null) {
        break missingId;
      }

      id = R.id.station_id_text;
      TextView stationIdText = ViewBindings.findChildViewById(rootView, id);
      if (stationIdText == null) {
        break missingId;
      }

      id = R.id.station_name_text;
      TextView stationNameText = ViewBindings.findChildViewById(rootView, id);
      if (stationNameText == null) {
        break missingId;
      }

      id = R.id.time_text;
      TextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      id = R.id.wind_direction_from_text;
      TextView windDirectionFromText = ViewBindings.findChildViewById(rootView, id);
      if (windDirectionFromText == null) {
        break missingId;
      }

      id = R.id.wind_speed_kmh_text;
      TextView windSpeedKmhText = ViewBindings.findChildViewById(rootView, id);
      if (windSpeedKmhText == null) {
        break missingId;
      }

      id = R.id.wind_speed_kmh_units_text;
      TextView windSpeedKmhUnitsText = ViewBindings.findChildViewById(rootView, id);
      if (windSpeedKmhUnitsText == null) {
        break missingId;
      }

      id = R.id.wind_speed_mph_text;
      TextView windSpeedMphText = ViewBindings.findChildViewById(rootView, id);
      if (windSpeedMphText == null) {
        break missingId;
      }

      // Last lookup; passing it means all 22 views exist and the constructor can run.
      id = R.id.wind_speed_mph_units_text;
      TextView windSpeedMphUnitsText = ViewBindings.findChildViewById(rootView, id);
      if (windSpeedMphUnitsText == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a LinearLayout; any other root type
      // throws ClassCastException here, after every lookup has passed.
      return new ActivityCurrentWeatherBinding((LinearLayout) rootView, airTempCText, airTempFText,
          changeProviderButton, chooseStationButton, currentWeatherDetailsView,
          currentWeatherProgressBar, dateText, deltaTRecommendationText, deltaTText, imageView,
          observationTimeText, rainfallInText, rainfallMmText, relativeHumidityText, stationIdText,
          stationNameText, timeText, windDirectionFromText, windSpeedKmhText, windSpeedKmhUnitsText,
          windSpeedMphText, windSpeedMphUnitsText);
    }
    // getResourceName turns the numeric ID into the readable package:id/name form. For example, a
    // failed final lookup gives a name ending in id/wind_speed_mph_units_text.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure surfaces as a NullPointerException carrying that name, so code that handles
    // missing views must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

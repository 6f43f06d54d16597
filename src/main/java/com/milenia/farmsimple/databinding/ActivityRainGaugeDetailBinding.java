/*
 * Binds the rain gauge detail layout to typed, non-null fields: the gauge's name, latitude and
 * longitude inputs, a location header with an edit switch, a map with its progress bar, a rainfall
 * chart area, and a history list with a no-history message and its own progress bar. The inflate
 * methods produce the view tree and pass its root to bind. bind resolves all sixteen views by id
 * under that root and hands them, with the root, to the private constructor. The root here is a
 * ConstraintLayout, and the map field uses the app's FsMapView type.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;
import com.milenia.farmsimple.general.FsMapView;

public final class ActivityRainGaugeDetailBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; bind casts the root it receives to ConstraintLayout before it is
   * stored.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout locationEditLayout;

  @NonNull
  public final SwitchCompat locationEditSwitch;

  @NonNull
  public final LinearLayout locationHeader;

  @NonNull
  public final TextView locationTextView;

  @NonNull
  public final FsMapView mapView;

  @NonNull
  public final ProgressBar mapViewProgressBar;

  @NonNull
  public final NestedScrollView nestedScrollView3;

  @NonNull
  public final TextView rainChartTextView;

  @NonNull
  public final LinearLayout rainChartView;

  @NonNull
  public final EditText rainGaugeLatitudeEditText;

  @NonNull
  public final EditText rainGaugeLongitudeEditText;

  @NonNull
  public final EditText rainGaugeNameEditText;

  @NonNull
  public final LinearLayout rainfallHistoryHeader;

  @NonNull
  public final RecyclerView rainfallHistoryList;

  @NonNull
  public final TextView rainfallNoHistoryTextView;

  @NonNull
  public final ProgressBar rainfallProgressBar;

  /**
   * Private, so every instance comes out of bind with all sixteen references already checked for
   * null.
   */
  private ActivityRainGaugeDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout locationEditLayout, @NonNull SwitchCompat locationEditSwitch,
      @NonNull LinearLayout locationHeader, @NonNull TextView locationTextView,
      @NonNull FsMapView mapView, @NonNull ProgressBar mapViewProgressBar,
      @NonNull NestedScrollView nestedScrollView3, @NonNull TextView rainChartTextView,
      @NonNull LinearLayout rainChartView, @NonNull EditText rainGaugeLatitudeEditText,
      @NonNull EditText rainGaugeLongitudeEditText, @NonNull EditText rainGaugeNameEditText,
      @NonNull LinearLayout rainfallHistoryHeader, @NonNull RecyclerView rainfallHistoryList,
      @NonNull TextView rainfallNoHistoryTextView, @NonNull ProgressBar rainfallProgressBar) {
    this.rootView = rootView;
    this.locationEditLayout = locationEditLayout;
    this.locationEditSwitch = locationEditSwitch;
    this.locationHeader = locationHeader;
    this.locationTextView = locationTextView;
    this.mapView = mapView;
    this.mapViewProgressBar = mapViewProgressBar;
    this.nestedScrollView3 = nestedScrollView3;
    this.rainChartTextView = rainChartTextView;
    this.rainChartView = rainChartView;
    this.rainGaugeLatitudeEditText = rainGaugeLatitudeEditText;
    this.rainGaugeLongitudeEditText = rainGaugeLongitudeEditText;
    this.rainGaugeNameEditText = rainGaugeNameEditText;
    this.rainfallHistoryHeader = rainfallHistoryHeader;
    this.rainfallHistoryList = rainfallHistoryList;
    this.rainfallNoHistoryTextView = rainfallNoHistoryTextView;
    this.rainfallProgressBar = rainfallProgressBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with no parent and no attach, so the root is returned free-standing.
   */
  @NonNull
  public static ActivityRainGaugeDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRainGaugeDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here means the parent only lends layout parameters; the actual attach is done
    // below so that it follows the caller's flag.
    View root = inflater.inflate(R.layout.activity_rain_gauge_detail, parent, false);
    // Needs a non-null parent when true, because addView is called on it without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves the views in the order listed below, and the first id that cannot be found ends the
   * search, so the exception names it even if others are missing too. For instance, if both
   * map_view and rainfall_progress_bar are absent, the message names map_view, since it is checked
   * fifth and the progress bar last.
   */
  @NonNull
  public static ActivityRainGaugeDetailBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      // Each step records the id before its lookup, so after a break id still holds the one that
      // failed.
      id = R.id.location_edit_layout;
      LinearLayout locationEditLayout = ViewBindings.findChildViewById(rootView, id);
      if (locationEditLayout == null) {
        break missingId;
      }

      id = R.id.location_edit_switch;
      SwitchCompat locationEditSwitch = ViewBindings.findChildViewById(rootView, id);
      if (locationEditSwitch == null) {
        break missingId;
      }

      id = R.id.location_header;
      LinearLayout locationHeader = ViewBindings.findChildViewById(rootView, id);
      if (locationHeader == null) {
        break missingId;
      }

      id = R.id.location_text_view;
      TextView locationTextView = ViewBindings.findChildViewById(rootView, id);
      if (locationTextView == null) {
        break missingId;
      }

      id = R.id.map_view;
      // The lookup is generic, so if the view with this id is not an FsMapView, a
      // ClassCastException is thrown at this assignment rather than a null being returned.
      FsMapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.map_view_progress_bar;
      ProgressBar mapViewProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (mapViewProgressBar == null) {
        break missingId;
      }

      id = R.id.nestedScrollView3;
      NestedScrollView nestedScrollView3 = ViewBindings.findChildViewById(rootView, id);
      if (nestedScrollView3 == null) {
        break missingId;
      }

      id = R.id.rain_chart_text_view;
      TextView rainChartTextView = ViewBindings.findChildViewById(rootView, id);
      if (rainChartTextView == null) {
        break missingId;
      }

      id = R.id.rain_chart_view;
      LinearLayout rainChartView = ViewBindings.findChildViewById(rootView, id);
      if (rainChartView == null) {
        break missingId;
      }

      id = R.id.rain_gauge_latitude_edit_text;
      EditText rainGaugeLatitudeEditText = ViewBindings.findChildViewById(rootView, id);
      if (rainGaugeLatitudeEditText == null) {
        break missingId;
      }

      id = R.id.rain_gauge_longitude_edit_text;
      EditText rainGaugeLongitudeEditText = ViewBindings.findChildViewById(rootView, id);
      if (rainGaugeLongitudeEditText == null) {
        break missingId;
      }

      id = R.id.rain_gauge_name_edit_text;
      EditText rainGaugeNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (rainGaugeNameEditText == null) {
        break missingId;
      }

      id = R.id.rainfall_history_header;
      LinearLayout rainfallHistoryHeader = ViewBindings.findChildViewById(rootView, id);
      if (rainfallHistoryHeader == null) {
        break missingId;
      }

      id = R.id.rainfall_history_list;
      RecyclerView rainfallHistoryList = ViewBindings.findChildViewById(rootView, id);
      if (rainfallHistoryList == null) {
        break missingId;
      }

      id = R.id.rainfall_no_history_text_view;
      TextView rainfallNoHistoryTextView = ViewBindings.findChildViewById(rootView, id);
      if (rainfallNoHistoryTextView == null) {
        break missingId;
      }

      id = R.id.rainfall_progress_bar;
      ProgressBar rainfallProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (rainfallProgressBar == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups succeed; the cast to ConstraintLayout throws if the
      // layout's root is some other type.
      return new ActivityRainGaugeDetailBinding((ConstraintLayout) rootView, locationEditLayout,
          locationEditSwitch, locationHeader, locationTextView, mapView, mapViewProgressBar,
          nestedScrollView3, rainChartTextView, rainChartView, rainGaugeLatitudeEditText,
          rainGaugeLongitudeEditText, rainGaugeNameEditText, rainfallHistoryHeader,
          rainfallHistoryList, rainfallNoHistoryTextView, rainfallProgressBar);
    }
    // Converting to the resource name makes the message show the id's name instead of its integer
    // value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

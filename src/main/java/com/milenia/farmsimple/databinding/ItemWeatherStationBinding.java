/*
 * Gives typed access to the four TextViews of the item_weather_station layout. inflate creates the
 * view tree from R.layout.item_weather_station and passes it to bind, which resolves each child by
 * ID and stores it. A missing child stops construction with an exception, so an instance never
 * holds a null field.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ItemWeatherStationBinding implements ViewBinding {
  /**
   * bind casts the given root to LinearLayout, so a layout whose top element is another type fails
   * there with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView stationDistanceText;

  @NonNull
  public final TextView stationIdText;

  @NonNull
  public final TextView stationNameText;

  @NonNull
  public final TextView stationProviderText;

  private ItemWeatherStationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView stationDistanceText, @NonNull TextView stationIdText,
      @NonNull TextView stationNameText, @NonNull TextView stationProviderText) {
    this.rootView = rootView;
    this.stationDistanceText = stationDistanceText;
    this.stationIdText = stationIdText;
    this.stationNameText = stationNameText;
    this.stationProviderText = stationProviderText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWeatherStationBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to generate layout params from, so the
    // root's layout_* attributes are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWeatherStationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_weather_station, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWeatherStationBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, so the code after the labeled block can report which
    // child was absent.
    int id;
    missingId: {
      id = R.id.station_distance_text;
      TextView stationDistanceText = ViewBindings.findChildViewById(rootView, id);
      if (stationDistanceText == null) {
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

      id = R.id.station_provider_text;
      TextView stationProviderText = ViewBindings.findChildViewById(rootView, id);
      if (stationProviderText == null) {
        break missingId;
      }

      return new ItemWeatherStationBinding((LinearLayout) rootView, stationDistanceText,
          stationIdText, stationNameText, stationProviderText);
    }
    // getResourceName gives the package:type/entry form of the ID. For a missing
    // station_provider_text, for example, the message ends with that entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds typed references to the views of the weather station detail layout, so callers reach each
 * widget through a final field instead of looking it up by id. The static inflate methods build
 * the view tree from R.layout.activity_weather_station_detail and hand its root to bind, which is
 * also the entry point when a root view already exists. bind looks up eighteen child views in a
 * fixed order and stops at the first id with no match, throwing an exception, so a returned
 * instance always has every field filled. All fields are set once in the private constructor and
 * never change afterward.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;
import com.milenia.farmsimple.general.FsMapView;

public final class ActivityWeatherStationDetailBinding implements ViewBinding {
  /**
   * Root of the inflated layout, kept private and exposed only through getRoot; bind casts the
   * incoming view to ConstraintLayout, so a different root type fails there with
   * ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public view field is non-null because bind only calls the constructor after every lookup
   * succeeded, and each is a descendant of rootView found by its own id, so two bindings over two
   * inflated trees hold separate views.
   */
  @NonNull
  public final TextView davisStationLookupTextView;

  @NonNull
  public final EditText deviceIdEditText;

  @NonNull
  public final TextView deviceIdTitleText;

  @NonNull
  public final EditText locationIdEditText;

  @NonNull
  public final LinearLayout locationIdLinearLayout;

  @NonNull
  public final TextView locationIdTitleText;

  @NonNull
  public final FsMapView mapView;

  @NonNull
  public final EditText nameEditText;

  @NonNull
  public final NestedScrollView nestedScrollView3;

  @NonNull
  public final TextView noLocationTextView;

  @NonNull
  public final TextView noNodesTextView;

  @NonNull
  public final LinearLayout nodesHeader;

  @NonNull
  public final RecyclerView nodesList;

  @NonNull
  public final EditText notesEditText;

  @NonNull
  public final ImageView serviceProviderImageView;

  @NonNull
  public final TextView serviceProviderTextView;

  @NonNull
  public final TextView verificationDateTextView;

  @NonNull
  public final Button verifyDeviceButton;

  /**
   * Private so instances come only from bind, which supplies views it has already checked; the
   * constructor only stores references and does no lookup or validation of its own.
   */
  private ActivityWeatherStationDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView davisStationLookupTextView, @NonNull EditText deviceIdEditText,
      @NonNull TextView deviceIdTitleText, @NonNull EditText locationIdEditText,
      @NonNull LinearLayout locationIdLinearLayout, @NonNull TextView locationIdTitleText,
      @NonNull FsMapView mapView, @NonNull EditText nameEditText,
      @NonNull NestedScrollView nestedScrollView3, @NonNull TextView noLocationTextView,
      @NonNull TextView noNodesTextView, @NonNull LinearLayout nodesHeader,
      @NonNull RecyclerView nodesList, @NonNull EditText notesEditText,
      @NonNull ImageView serviceProviderImageView, @NonNull TextView serviceProviderTextView,
      @NonNull TextView verificationDateTextView, @NonNull Button verifyDeviceButton) {
    this.rootView = rootView;
    this.davisStationLookupTextView = davisStationLookupTextView;
    this.deviceIdEditText = deviceIdEditText;
    this.deviceIdTitleText = deviceIdTitleText;
    this.locationIdEditText = locationIdEditText;
    this.locationIdLinearLayout = locationIdLinearLayout;
    this.locationIdTitleText = locationIdTitleText;
    this.mapView = mapView;
    this.nameEditText = nameEditText;
    this.nestedScrollView3 = nestedScrollView3;
    this.noLocationTextView = noLocationTextView;
    this.noNodesTextView = noNodesTextView;
    this.nodesHeader = nodesHeader;
    this.nodesList = nodesList;
    this.notesEditText = notesEditText;
    this.serviceProviderImageView = serviceProviderImageView;
    this.serviceProviderTextView = serviceProviderTextView;
    this.verificationDateTextView = verificationDateTextView;
    this.verifyDeviceButton = verifyDeviceButton;
  }

  /**
   * Returns the ConstraintLayout that bind received; every public field is a view inside this
   * tree.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for the three-argument form with no parent and no attaching, so the new tree belongs
   * to no parent until the caller adds getRoot somewhere.
   */
  @NonNull
  public static ActivityWeatherStationDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When a parent is given, the inflater can build layout params that suit it, while attaching is
   * done separately below; passing attachToParent true with a null parent throws
   * NullPointerException at addView.
   */
  @NonNull
  public static ActivityWeatherStationDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so the inflater returns the layout's own root rather than
    // parent; bind needs that root to search for the child views and to cast it.
    View root = inflater.inflate(R.layout.activity_weather_station_detail, parent, false);
    // Adding after inflation keeps root as the returned view while still placing it in parent when
    // asked.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks each required id in declaration order and reports only the first one missing. For
   * example, if device_id_edit_text is absent, id still holds that value when the block is left,
   * so the message names it and the later sixteen views are never looked up.
   */
  @NonNull
  public static ActivityWeatherStationDetailBinding bind(@NonNull View rootView) {
    // Declared outside the block so the failure path below can read the last id tried.
    int id;
    // Any break leaves this labeled block and falls through to the throw; only the return inside
    // it completes normally.
    missingId: {
      id = R.id.davis_station_lookup_text_view;
      // ViewBindings.findChildViewById searches below rootView and returns null when nothing
      // matches, which is the signal for a missing view.
      TextView davisStationLookupTextView = ViewBindings.findChildViewById(rootView, id);
      if (davisStationLookupTextView == null) {
        break missingId;
      }

      id = R.id.device_id_edit_text;
      EditText deviceIdEditText = ViewBindings.findChildViewById(rootView, id);
      if (deviceIdEditText == null) {
        break missingId;
      }

      id = R.id.device_id_title_text;
      TextView deviceIdTitleText = ViewBindings.findChildViewById(rootView, id);
      if (deviceIdTitleText == null) {
        break missingId;
      }

      id = R.id.location_id_edit_text;
      EditText locationIdEditText = ViewBindings.findChildViewById(rootView, id);
      if (locationIdEditText == null) {
        break missingId;
      }

      id = R.id.location_id_linear_layout;
      LinearLayout locationIdLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (locationIdLinearLayout == null) {
        break missingId;
      }

      id = R.id.location_id_title_text;
      TextView locationIdTitleText = ViewBindings.findChildViewById(rootView, id);
      if (locationIdTitleText == null) {
        break missingId;
      }

      id = R.id.map_view;
      FsMapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.name_edit_text;
      EditText nameEditText = ViewBindings.findChildViewById(rootView, id);
      if (nameEditText == null) {
        break missingId;
      }

      id = R.id.nestedScrollView3;
      NestedScrollView nestedScrollView3 = ViewBindings.findChildViewById(rootView, id);
      if (nestedScrollView3 == null) {
        break missingId;
      }

      id = R.id.no_location_text_view;
      TextView noLocationTextView = ViewBindings.findChildViewById(rootView, id);
      if (noLocationTextView == null) {
        break missingId;
      }

      id = R.id.no_nodes_text_view;
      TextView noNodesTextView = ViewBindings.findChildViewById(rootView, id);
      if (noNodesTextView == null) {
        break missingId;
      }

      id = R.id.nodes_header;
      LinearLayout nodesHeader = ViewBindings.findChildViewById(rootView, id);
      if (nodesHeader == null) {
        break missingId;
      }

      id = R.id.nodes_list;
      RecyclerView nodesList = ViewBindings.findChildViewById(rootView, id);
      if (nodesList == null) {
        break missingId;
      }

      id = R.id.notes_edit_text;
      EditText notesEditText = ViewBindings.findChildViewById(rootView, id);
      if (notesEditText == null) {
        break missingId;
      }

      id = R.id.service_provider_image_view;
      ImageView serviceProviderImageView = ViewBindings.findChildViewById(rootView, id);
      if (serviceProviderImageView == null) {
        break missingId;
      }

      id = R.id.service_provider_text_view;
      TextView serviceProviderTextView = ViewBindings.findChildViewById(rootView, id);
      if (serviceProviderTextView == null) {
        break missingId;
      }

      id = R.id.verification_date_text_view;
      TextView verificationDateTextView = ViewBindings.findChildViewById(rootView, id);
      if (verificationDateTextView == null) {
        break missingId;
      }

      id = R.id.verify_device_button;
      Button verifyDeviceButton = ViewBindings.findChildViewById(rootView, id);
      if (verifyDeviceButton == null) {
        break missingId;
      }

      // Reached only after all eighteen lookups succeeded; a root that is not a ConstraintLayout
      // throws ClassCastException here.
      return new ActivityWeatherStationDetailBinding((ConstraintLayout) rootView,
          davisStationLookupTextView, deviceIdEditText, deviceIdTitleText, locationIdEditText,
          locationIdLinearLayout, locationIdTitleText, mapView, nameEditText, nestedScrollView3,
          noLocationTextView, noNodesTextView, nodesHeader, nodesList, notesEditText,
          serviceProviderImageView, serviceProviderTextView, verificationDateTextView,
          verifyDeviceButton);
    }
    // getResourceName turns the numeric id into its readable package:type/entry form, such as the
    // package followed by id/verify_device_button, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The resolved name goes into a NullPointerException, so a layout that lacks any of the
    // eighteen views fails at bind time instead of when a field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds typed references to the soil test detail layout, whose root is a FrameLayout. A binding
 * comes from inflate, which builds R.layout.fragment_soil_test and hands the root to bind, or from
 * bind called on an existing view. bind resolves eleven child IDs in a fixed order and takes
 * soilTestDetailContainer from the root itself. It throws a NullPointerException naming the first
 * ID it cannot find, so the constructor only ever receives non-null views.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentSoilTestBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView activityPropertyList;

  @NonNull
  public final EditText editTextNotes;

  /**
   * Same object as rootView; the layout root is exposed under this name as well as through
   * getRoot.
   */
  @NonNull
  public final FrameLayout soilTestDetailContainer;

  @NonNull
  public final LinearLayout soilTestDetailView;

  @NonNull
  public final ImageView statusImageView;

  @NonNull
  public final TextView textViewPointName;

  @NonNull
  public final TextView textViewSampleDate;

  @NonNull
  public final TextView textViewSampleDepth;

  @NonNull
  public final TextView textViewSampleId;

  @NonNull
  public final TextView textViewSource;

  @NonNull
  public final TextView textViewStatus;

  /**
   * Typed only as View, so callers get no narrower widget API from it.
   */
  @NonNull
  public final View view;

  private FragmentSoilTestBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView activityPropertyList, @NonNull EditText editTextNotes,
      @NonNull FrameLayout soilTestDetailContainer, @NonNull LinearLayout soilTestDetailView,
      @NonNull ImageView statusImageView, @NonNull TextView textViewPointName,
      @NonNull TextView textViewSampleDate, @NonNull TextView textViewSampleDepth,
      @NonNull TextView textViewSampleId, @NonNull TextView textViewSource,
      @NonNull TextView textViewStatus, @NonNull View view) {
    this.rootView = rootView;
    this.activityPropertyList = activityPropertyList;
    this.editTextNotes = editTextNotes;
    this.soilTestDetailContainer = soilTestDetailContainer;
    this.soilTestDetailView = soilTestDetailView;
    this.statusImageView = statusImageView;
    this.textViewPointName = textViewPointName;
    this.textViewSampleDate = textViewSampleDate;
    this.textViewSampleDepth = textViewSampleDepth;
    this.textViewSampleId = textViewSampleId;
    this.textViewSource = textViewSource;
    this.textViewStatus = textViewStatus;
    this.view = view;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSoilTestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSoilTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from returning the parent, so bind always receives the
    // inflated FrameLayout. Attaching, when asked for, happens next and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_soil_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSoilTestBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Because id is set before every lookup and the labelled block is left on the first null, a
    // failure reports the earliest missing view in this order. If only status_image_view were
    // absent, id would be R.id.status_image_view when the block breaks, and the text views after
    // it would never be searched.
    missingId: {
      id = R.id.activity_property_list;
      RecyclerView activityPropertyList = ViewBindings.findChildViewById(rootView, id);
      if (activityPropertyList == null) {
        break missingId;
      }

      id = R.id.editTextNotes;
      EditText editTextNotes = ViewBindings.findChildViewById(rootView, id);
      if (editTextNotes == null) {
        break missingId;
      }

      // No lookup here: findChildViewById does not test the root itself, so the container is the
      // root cast to FrameLayout. That cast throws a ClassCastException if bind gets a root of
      // another type.
      FrameLayout soilTestDetailContainer = (FrameLayout) rootView;

      id = R.id.soil_test_detail_view;
      LinearLayout soilTestDetailView = ViewBindings.findChildViewById(rootView, id);
      if (soilTestDetailView == null) {
        break missingId;
      }

      id = R.id.status_image_view;
      ImageView statusImageView = ViewBindings.findChildViewById(rootView, id);
      if (statusImageView == null) {
        break missingId;
      }

      id = R.id.textViewPointName;
      TextView textViewPointName = ViewBindings.findChildViewById(rootView, id);
      if (textViewPointName == null) {
        break missingId;
      }

      id = R.id.textViewSampleDate;
      TextView textViewSampleDate = ViewBindings.findChildViewById(rootView, id);
      if (textViewSampleDate == null) {
        break missingId;
      }

      id = R.id.textViewSampleDepth;
      TextView textViewSampleDepth = ViewBindings.findChildViewById(rootView, id);
      if (textViewSampleDepth == null) {
        break missingId;
      }

      id = R.id.textViewSampleId;
      TextView textViewSampleId = ViewBindings.findChildViewById(rootView, id);
      if (textViewSampleId == null) {
        break missingId;
      }

      id = R.id.textViewSource;
      TextView textViewSource = ViewBindings.findChildViewById(rootView, id);
      if (textViewSource == null) {
        break missingId;
      }

      id = R.id.textViewStatus;
      TextView textViewStatus = ViewBindings.findChildViewById(rootView, id);
      if (textViewStatus == null) {
        break missingId;
      }

      // The lookup returns any view with this ID, so unlike the narrower typed lookups above, this
      // step can only fail by absence, not by type.
      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      return new FragmentSoilTestBinding((FrameLayout) rootView, activityPropertyList, editTextNotes,
          soilTestDetailContainer, soilTestDetailView, statusImageView, textViewPointName,
          textViewSampleDate, textViewSampleDepth, textViewSampleId, textViewSource, textViewStatus,
          view);
    }
    // getResourceName gives the readable package:type/entry name for the ID left in id, and that
    // name ends the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

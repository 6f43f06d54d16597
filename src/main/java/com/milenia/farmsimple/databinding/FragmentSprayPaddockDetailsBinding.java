/*
 * Holds typed references to the views of the spray paddock details layout, whose root is a scroll
 * view. Both inflate methods end in bind, and bind can also be called on a view tree that already
 * exists. bind looks up each required child by id in a fixed order and stops at the first one that
 * is missing, reporting it by resource name. Otherwise it passes every view to the private
 * constructor, so a returned binding never holds a null field.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/**
 * View binding for the spray paddock details layout.
 */
public final class FragmentSprayPaddockDetailsBinding implements ViewBinding {
  /**
   * The top view of the layout, returned by getRoot; bind casts whatever root it is given to
   * ScrollView, so a root of any other type fails with a ClassCastException before the constructor
   * runs.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The coverage of this paddock.
   */
  @NonNull
  public final EditText coverageEditText;

  /**
   * The coverage units for the coverage EditText.
   */
  @NonNull
  public final TextView coverageUnitsTextView;

  /**
   * The cultivar for this paddock.
   */
  @NonNull
  public final TextView cultivarTextView;

  /**
   * The name of this paddock.
   */
  @NonNull
  public final TextView paddockTextView;

  /**
   * The rotation for this paddock.
   */
  @NonNull
  public final TextView rotationTextView;

  /**
   * The status icon.
   */
  @NonNull
  public final ImageView statusIcon;

  /**
   * The status display.
   */
  @NonNull
  public final TextView statusTextView;

  /**
   * The status last updated time display.
   */
  @NonNull
  public final TextView statusUpdatedTextView;

  /**
   * The year for this paddock.
   */
  @NonNull
  public final EditText yearEditText;

  /**
   * Private, so bind is the only way to build an instance and every argument has already passed
   * its null check.
   */
  private FragmentSprayPaddockDetailsBinding(@NonNull ScrollView rootView,
      @NonNull EditText coverageEditText, @NonNull TextView coverageUnitsTextView,
      @NonNull TextView cultivarTextView, @NonNull TextView paddockTextView,
      @NonNull TextView rotationTextView, @NonNull ImageView statusIcon,
      @NonNull TextView statusTextView, @NonNull TextView statusUpdatedTextView,
      @NonNull EditText yearEditText) {
    this.rootView = rootView;
    this.coverageEditText = coverageEditText;
    this.coverageUnitsTextView = coverageUnitsTextView;
    this.cultivarTextView = cultivarTextView;
    this.paddockTextView = paddockTextView;
    this.rotationTextView = rotationTextView;
    this.statusIcon = statusIcon;
    this.statusTextView = statusTextView;
    this.statusUpdatedTextView = statusUpdatedTextView;
    this.yearEditText = yearEditText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no container, so the root gets no layout parameters from a parent and is not
   * added to any view.
   */
  @NonNull
  public static FragmentSprayPaddockDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSprayPaddockDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToParent false, using parent only to build the root's layout
    // parameters; attaching is done by hand below, so bind receives the layout's own root rather
    // than the parent, which inflate would return if it attached.
    View root = inflater.inflate(R.layout.fragment_spray_paddock_details, parent, false);
    // parent must be non-null when attachToParent is true, or addView is called on null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSprayPaddockDetailsBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Each failed lookup breaks out of this block with id still naming the view it tried, so the
    // code after the block knows which view was absent; only a full pass reaches the return
    // inside.
    missingId: {
      id = R.id.coverage_edit_text;
      EditText coverageEditText = ViewBindings.findChildViewById(rootView, id);
      if (coverageEditText == null) {
        break missingId;
      }

      id = R.id.coverage_units_text_view;
      TextView coverageUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (coverageUnitsTextView == null) {
        break missingId;
      }

      id = R.id.cultivar_text_view;
      TextView cultivarTextView = ViewBindings.findChildViewById(rootView, id);
      if (cultivarTextView == null) {
        break missingId;
      }

      id = R.id.paddock_text_view;
      TextView paddockTextView = ViewBindings.findChildViewById(rootView, id);
      if (paddockTextView == null) {
        break missingId;
      }

      id = R.id.rotation_text_view;
      TextView rotationTextView = ViewBindings.findChildViewById(rootView, id);
      if (rotationTextView == null) {
        break missingId;
      }

      id = R.id.status_icon;
      ImageView statusIcon = ViewBindings.findChildViewById(rootView, id);
      if (statusIcon == null) {
        break missingId;
      }

      id = R.id.status_text_view;
      TextView statusTextView = ViewBindings.findChildViewById(rootView, id);
      if (statusTextView == null) {
        break missingId;
      }

      id = R.id.status_updated_text_view;
      TextView statusUpdatedTextView = ViewBindings.findChildViewById(rootView, id);
      if (statusUpdatedTextView == null) {
        break missingId;
      }

      id = R.id.year_edit_text;
      EditText yearEditText = ViewBindings.findChildViewById(rootView, id);
      if (yearEditText == null) {
        break missingId;
      }

      // The lookups above search only the root's children, never the root itself, so the root's
      // type is not checked until this cast.
      return new FragmentSprayPaddockDetailsBinding((ScrollView) rootView, coverageEditText,
          coverageUnitsTextView, cultivarTextView, paddockTextView, rotationTextView, statusIcon,
          statusTextView, statusUpdatedTextView, yearEditText);
    }
    // Turns the numeric id into its resource name; for example, if every lookup succeeds until
    // cultivar_text_view returns null, id is R.id.cultivar_text_view here and the message ends in
    // a name of the form package:id/cultivar_text_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

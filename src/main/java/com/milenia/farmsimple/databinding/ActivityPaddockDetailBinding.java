/*
 * Collects the seventeen views of the activity_paddock_detail layout into typed, final fields,
 * including a map view of the project's FsMapView type, edit fields, labels, a progress bar, a
 * list and several LinearLayouts. The inflate overloads inflate the layout without letting the
 * inflater attach it, optionally add it to a parent, then call bind. bind looks up each view by ID
 * in a fixed order, stops at the first one it cannot find, and reports that one by resource name.
 * An instance can only come from bind, so holding one means every required view was present.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;
import com.milenia.farmsimple.general.FsMapView;

/**
 * Implements ViewBinding, so the layout root is available through getRoot to code that knows only
 * that interface.
 */
public final class ActivityPaddockDetailBinding implements ViewBinding {
  /**
   * Private; bind stores the root here after casting it to ConstraintLayout, and getRoot returns
   * it with that type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout cultivarVarietyLayout;

  @NonNull
  public final ProgressBar historyProgressBar;

  /**
   * Typed as FsMapView, so the view with ID map_view must be that class, or the assignment in bind
   * throws a ClassCastException.
   */
  @NonNull
  public final FsMapView mapView;

  @NonNull
  public final LinearLayout mapViewHeader;

  @NonNull
  public final EditText notesEditText;

  @NonNull
  public final LinearLayout paddockActivityHistoryHeader;

  @NonNull
  public final RecyclerView paddockActivityHistoryList;

  @NonNull
  public final TextView paddockCultivarTextView;

  @NonNull
  public final EditText paddockNameEditText;

  @NonNull
  public final TextView paddockNoActivityHistoryTextView;

  @NonNull
  public final TextView paddockRotationTextView;

  @NonNull
  public final EditText paddockSizeEditText;

  @NonNull
  public final TextView paddockSizeLabelTextView;

  @NonNull
  public final TextView paddockStatusTextView;

  @NonNull
  public final TextView paddockVarietiesTextView;

  @NonNull
  public final EditText paddockYearEditText;

  @NonNull
  public final TextView paddockYearLabelTextView;

  /**
   * Private constructor: bind is the only caller, and it passes a view it actually found for each
   * of the seventeen parameters.
   */
  private ActivityPaddockDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout cultivarVarietyLayout, @NonNull ProgressBar historyProgressBar,
      @NonNull FsMapView mapView, @NonNull LinearLayout mapViewHeader,
      @NonNull EditText notesEditText, @NonNull LinearLayout paddockActivityHistoryHeader,
      @NonNull RecyclerView paddockActivityHistoryList, @NonNull TextView paddockCultivarTextView,
      @NonNull EditText paddockNameEditText, @NonNull TextView paddockNoActivityHistoryTextView,
      @NonNull TextView paddockRotationTextView, @NonNull EditText paddockSizeEditText,
      @NonNull TextView paddockSizeLabelTextView, @NonNull TextView paddockStatusTextView,
      @NonNull TextView paddockVarietiesTextView, @NonNull EditText paddockYearEditText,
      @NonNull TextView paddockYearLabelTextView) {
    this.rootView = rootView;
    this.cultivarVarietyLayout = cultivarVarietyLayout;
    this.historyProgressBar = historyProgressBar;
    this.mapView = mapView;
    this.mapViewHeader = mapViewHeader;
    this.notesEditText = notesEditText;
    this.paddockActivityHistoryHeader = paddockActivityHistoryHeader;
    this.paddockActivityHistoryList = paddockActivityHistoryList;
    this.paddockCultivarTextView = paddockCultivarTextView;
    this.paddockNameEditText = paddockNameEditText;
    this.paddockNoActivityHistoryTextView = paddockNoActivityHistoryTextView;
    this.paddockRotationTextView = paddockRotationTextView;
    this.paddockSizeEditText = paddockSizeEditText;
    this.paddockSizeLabelTextView = paddockSizeLabelTextView;
    this.paddockStatusTextView = paddockStatusTextView;
    this.paddockVarietiesTextView = paddockVarietiesTextView;
    this.paddockYearEditText = paddockYearEditText;
    this.paddockYearLabelTextView = paddockYearLabelTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPaddockDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attachment, so the root has no parent layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPaddockDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never told to attach, so it returns the layout root, which is what bind
    // needs. Passing the parent still lets the root take layout parameters suited to it.
    View root = inflater.inflate(R.layout.activity_paddock_detail, parent, false);
    // Requires a non-null parent when attachToParent is true; addView is called with no null
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    // The root is attached before bind runs. A layout missing a required view throws here and
    // leaves the root in the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityPaddockDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block turns every failed check into a jump past the return to the error code,
    // with id holding the ID being looked up at that moment.
    missingId: {
      id = R.id.cultivar_variety_layout;
      // Lookups follow this order and end at the first miss. A layout without both
      // history_progress_bar and notes_edit_text reports only history_progress_bar.
      LinearLayout cultivarVarietyLayout = ViewBindings.findChildViewById(rootView, id);
      if (cultivarVarietyLayout == null) {
        break missingId;
      }

      id = R.id.history_progress_bar;
      ProgressBar historyProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (historyProgressBar == null) {
        break missingId;
      }

      id = R.id.map_view;
      // Besides the null check, the result must be an FsMapView; any other view type with this ID
      // fails the assignment with a ClassCastException.
      FsMapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.map_view_header;
      LinearLayout mapViewHeader = ViewBindings.findChildViewById(rootView, id);
      if (mapViewHeader == null) {
        break missingId;
      }

      id = R.id.notes_edit_text;
      EditText notesEditText = ViewBindings.findChildViewById(rootView, id);
      if (notesEditText == null) {
        break missingId;
      }

      id = R.id.paddock_activity_history_header;
      LinearLayout paddockActivityHistoryHeader = ViewBindings.findChildViewById(rootView, id);
      if (paddockActivityHistoryHeader == null) {
        break missingId;
      }

      id = R.id.paddock_activity_history_list;
      RecyclerView paddockActivityHistoryList = ViewBindings.findChildViewById(rootView, id);
      if (paddockActivityHistoryList == null) {
        break missingId;
      }

      id = R.id.paddock_cultivar_text_view;
      TextView paddockCultivarTextView = ViewBindings.findChildViewById(rootView, id);
      if (paddockCultivarTextView == null) {
        break missingId;
      }

      id = R.id.paddock_name_edit_text;
      EditText paddockNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (paddockNameEditText == null) {
        break missingId;
      }

      id = R.id.paddock_no_activity_history_text_view;
      TextView paddockNoActivityHistoryTextView = ViewBindings.findChildViewById(rootView, id);
      if (paddockNoActivityHistoryTextView == null) {
        break missingId;
      }

      id = R.id.paddock_rotation_text_view;
      TextView paddockRotationTextView = ViewBindings.findChildViewById(rootView, id);
      if (paddockRotationTextView == null) {
        break missingId;
      }

      id = R.id.paddock_size_edit_text;
      EditText paddockSizeEditText = ViewBindings.findChildViewById(rootView, id);
      if (paddockSizeEditText == null) {
        break missingId;
      }

      id = R.id.paddock_size_label_text_view;
      TextView paddockSizeLabelTextView = ViewBindings.findChildViewById(rootView, id);
      if (paddockSizeLabelTextView == null) {
        break missingId;
      }

      id = R.id.paddock_status_text_view;
      TextView paddockStatusTextView = ViewBindings.findChildViewById(rootView, id);
      if (paddockStatusTextView == null) {
        break missingId;
      }

      id = R.id.paddock_varieties_text_view;
      TextView paddockVarietiesTextView = ViewBindings.findChildViewById(rootView, id);
      if (paddockVarietiesTextView == null) {
        break missingId;
      }

      id = R.id.paddock_year_edit_text;
      EditText paddockYearEditText = ViewBindings.findChildViewById(rootView, id);
      if (paddockYearEditText == null) {
        break missingId;
      }

      id = R.id.paddock_year_label_text_view;
      TextView paddockYearLabelTextView = ViewBindings.findChildViewById(rootView, id);
      if (paddockYearLabelTextView == null) {
        break missingId;
      }

      // Runs only after all seventeen lookups succeed. The cast then requires rootView to be a
      // ConstraintLayout, throwing a ClassCastException if not.
      return new ActivityPaddockDetailBinding((ConstraintLayout) rootView, cultivarVarietyLayout,
          historyProgressBar, mapView, mapViewHeader, notesEditText, paddockActivityHistoryHeader,
          paddockActivityHistoryList, paddockCultivarTextView, paddockNameEditText,
          paddockNoActivityHistoryTextView, paddockRotationTextView, paddockSizeEditText,
          paddockSizeLabelTextView, paddockStatusTextView, paddockVarietiesTextView,
          paddockYearEditText, paddockYearLabelTextView);
    }
    // Builds the error from the full resource name, such as "com.milenia.farmsimple:id/map_view",
    // not the integer ID.
    String missingId = rootView.getResources().getResourceName(id);
    // For example, if only paddock_year_label_text_view is absent, the sixteen earlier lookups
    // succeed, id is left at R.id.paddock_year_label_text_view, and the message names that
    // resource.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

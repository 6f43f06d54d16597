/*
 * Holds typed references to the views of the timesheet-submit layout. Its root is a LinearLayout
 * holding seven action Buttons, each paired with a LinearLayout. Callers get an instance through
 * inflate, which builds the tree from R.layout.fragment_timesheet_submit and hands it to bind, or
 * they call bind directly on a tree inflated elsewhere. bind resolves all fourteen children by ID
 * before it calls the constructor. So a returned binding never has a null field, and when a child
 * is absent it throws instead of returning.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/**
 * Instances are immutable: every field is final and assigned once in the private constructor, and
 * only bind calls that constructor.
 */
public final class FragmentTimesheetSubmitBinding implements ViewBinding {
  /**
   * The root of the inflated tree, kept private and exposed only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each Button field is followed by a LinearLayout field of the same stem, such as approveButton
   * and approveButtonView. bind looks the two up by separate IDs, so neither reference is derived
   * from the other.
   */
  @NonNull
  public final Button approveButton;

  @NonNull
  public final LinearLayout approveButtonView;

  @NonNull
  public final Button disclaimerButton;

  @NonNull
  public final LinearLayout disclaimerButtonView;

  @NonNull
  public final Button exportAsPdfButton;

  @NonNull
  public final LinearLayout exportAsPdfButtonView;

  @NonNull
  public final Button rejectButton;

  @NonNull
  public final LinearLayout rejectButtonView;

  @NonNull
  public final Button resetTimesheetButton;

  @NonNull
  public final LinearLayout resetTimesheetButtonView;

  @NonNull
  public final Button submitButton;

  @NonNull
  public final LinearLayout submitButtonView;

  @NonNull
  public final Button unapproveButton;

  @NonNull
  public final LinearLayout unapproveButtonView;

  private FragmentTimesheetSubmitBinding(@NonNull LinearLayout rootView,
      @NonNull Button approveButton, @NonNull LinearLayout approveButtonView,
      @NonNull Button disclaimerButton, @NonNull LinearLayout disclaimerButtonView,
      @NonNull Button exportAsPdfButton, @NonNull LinearLayout exportAsPdfButtonView,
      @NonNull Button rejectButton, @NonNull LinearLayout rejectButtonView,
      @NonNull Button resetTimesheetButton, @NonNull LinearLayout resetTimesheetButtonView,
      @NonNull Button submitButton, @NonNull LinearLayout submitButtonView,
      @NonNull Button unapproveButton, @NonNull LinearLayout unapproveButtonView) {
    this.rootView = rootView;
    this.approveButton = approveButton;
    this.approveButtonView = approveButtonView;
    this.disclaimerButton = disclaimerButton;
    this.disclaimerButtonView = disclaimerButtonView;
    this.exportAsPdfButton = exportAsPdfButton;
    this.exportAsPdfButtonView = exportAsPdfButtonView;
    this.rejectButton = rejectButton;
    this.rejectButtonView = rejectButtonView;
    this.resetTimesheetButton = resetTimesheetButton;
    this.resetTimesheetButtonView = resetTimesheetButtonView;
    this.submitButton = submitButton;
    this.submitButtonView = submitButtonView;
    this.unapproveButton = unapproveButton;
    this.unapproveButtonView = unapproveButtonView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same object bind received, already cast to LinearLayout. Every other field is a
    // descendant found inside it.
    return rootView;
  }

  @NonNull
  public static FragmentTimesheetSubmitBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, layout parameters on the layout's root are not resolved against any
    // container, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTimesheetSubmitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false here, even when attachToParent is true. LayoutInflater.inflate with true
    // returns the parent instead of the inflated view, and bind needs the inflated root. parent is
    // still passed so the root's layout parameters are generated from it.
    View root = inflater.inflate(R.layout.fragment_timesheet_submit, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is then called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Example: if the layout has approve_button but lacks approve_button_view, the second check
   * breaks out with id equal to R.id.approve_button_view. The exception message then ends with
   * that ID's resource name.
   */
  @NonNull
  public static FragmentTimesheetSubmitBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // The labelled block lets any failed lookup skip past the constructor straight to the throw
    // below, with id still holding the ID that was just tried.
    missingId: {
      id = R.id.approve_button;
      Button approveButton = ViewBindings.findChildViewById(rootView, id);
      if (approveButton == null) {
        break missingId;
      }

      id = R.id.approve_button_view;
      LinearLayout approveButtonView = ViewBindings.findChildViewById(rootView, id);
      if (approveButtonView == null) {
        break missingId;
      }

      id = R.id.disclaimer_button;
      Button disclaimerButton = ViewBindings.findChildViewById(rootView, id);
      if (disclaimerButton == null) {
        break missingId;
      }

      id = R.id.disclaimer_button_view;
      LinearLayout disclaimerButtonView = ViewBindings.findChildViewById(rootView, id);
      if (disclaimerButtonView == null) {
        break missingId;
      }

      id = R.id.export_as_pdf_button;
      Button exportAsPdfButton = ViewBindings.findChildViewById(rootView, id);
      if (exportAsPdfButton == null) {
        break missingId;
      }

      id = R.id.export_as_pdf_button_view;
      LinearLayout exportAsPdfButtonView = ViewBindings.findChildViewById(rootView, id);
      if (exportAsPdfButtonView == null) {
        break missingId;
      }

      id = R.id.reject_button;
      Button rejectButton = ViewBindings.findChildViewById(rootView, id);
      if (rejectButton == null) {
        break missingId;
      }

      id = R.id.reject_button_view;
      LinearLayout rejectButtonView = ViewBindings.findChildViewById(rootView, id);
      if (rejectButtonView == null) {
        break missingId;
      }

      id = R.id.reset_timesheet_button;
      Button resetTimesheetButton = ViewBindings.findChildViewById(rootView, id);
      if (resetTimesheetButton == null) {
        break missingId;
      }

      id = R.id.reset_timesheet_button_view;
      LinearLayout resetTimesheetButtonView = ViewBindings.findChildViewById(rootView, id);
      if (resetTimesheetButtonView == null) {
        break missingId;
      }

      id = R.id.submit_button;
      Button submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      id = R.id.submit_button_view;
      LinearLayout submitButtonView = ViewBindings.findChildViewById(rootView, id);
      if (submitButtonView == null) {
        break missingId;
      }

      id = R.id.unapprove_button;
      Button unapproveButton = ViewBindings.findChildViewById(rootView, id);
      if (unapproveButton == null) {
        break missingId;
      }

      id = R.id.unapprove_button_view;
      LinearLayout unapproveButtonView = ViewBindings.findChildViewById(rootView, id);
      if (unapproveButtonView == null) {
        break missingId;
      }

      // The cast requires the root passed to bind to be a LinearLayout; any other view type fails
      // here with ClassCastException, even after every child was found.
      return new FragmentTimesheetSubmitBinding((LinearLayout) rootView, approveButton,
          approveButtonView, disclaimerButton, disclaimerButtonView, exportAsPdfButton,
          exportAsPdfButtonView, rejectButton, rejectButtonView, resetTimesheetButton,
          resetTimesheetButtonView, submitButton, submitButtonView, unapproveButton,
          unapproveButtonView);
    }
    // Only reached through a break, so id is the lookup that returned null. getResourceName turns
    // that integer into a readable package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

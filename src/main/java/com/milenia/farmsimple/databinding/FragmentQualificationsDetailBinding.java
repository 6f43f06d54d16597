/*
 * Binds the qualifications detail layout, a NestedScrollView root with qualification, provider,
 * reference and notes inputs, issue and expiry labels, an icon button pair and a file list, to
 * typed fields. inflate builds the tree and passes it to bind. bind looks up each child by ID in
 * alphabetical order, casts the root once for pumpReadingDetailContainer, and then calls the
 * private constructor. The first child not found stops bind with a NullPointerException carrying
 * that ID's resource name.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentQualificationsDetailBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView addFile;

  @NonNull
  public final ProgressBar addFileProgressBar;

  @NonNull
  public final TextView employeeTextView;

  @NonNull
  public final RecyclerView filesList;

  @NonNull
  public final EditText providerEditText;

  @NonNull
  public final NestedScrollView pumpReadingDetailContainer;

  @NonNull
  public final EditText qualificationEditText;

  /**
   * A Button and an ImageButton are bound under separate IDs. Button derives from TextView and
   * ImageButton from ImageView, so each ID must be on exactly its kind of widget, or the
   * assignment in bind throws ClassCastException.
   */
  @NonNull
  public final Button qualificationIconButton;

  @NonNull
  public final ImageButton qualificationIconImageButton;

  @NonNull
  public final EditText qualificationNotesEditText;

  @NonNull
  public final LinearLayout qualificationsDetailView;

  @NonNull
  public final EditText referenceNoEditText;

  @NonNull
  public final TextView textViewExpiry;

  @NonNull
  public final TextView textViewIssued;

  /**
   * Private and positional, with several EditText and TextView parameters side by side, so the
   * argument order in bind must match this list exactly.
   */
  private FragmentQualificationsDetailBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView addFile, @NonNull ProgressBar addFileProgressBar,
      @NonNull TextView employeeTextView, @NonNull RecyclerView filesList,
      @NonNull EditText providerEditText, @NonNull NestedScrollView pumpReadingDetailContainer,
      @NonNull EditText qualificationEditText, @NonNull Button qualificationIconButton,
      @NonNull ImageButton qualificationIconImageButton,
      @NonNull EditText qualificationNotesEditText,
      @NonNull LinearLayout qualificationsDetailView, @NonNull EditText referenceNoEditText,
      @NonNull TextView textViewExpiry, @NonNull TextView textViewIssued) {
    this.rootView = rootView;
    this.addFile = addFile;
    this.addFileProgressBar = addFileProgressBar;
    this.employeeTextView = employeeTextView;
    this.filesList = filesList;
    this.providerEditText = providerEditText;
    this.pumpReadingDetailContainer = pumpReadingDetailContainer;
    this.qualificationEditText = qualificationEditText;
    this.qualificationIconButton = qualificationIconButton;
    this.qualificationIconImageButton = qualificationIconImageButton;
    this.qualificationNotesEditText = qualificationNotesEditText;
    this.qualificationsDetailView = qualificationsDetailView;
    this.referenceNoEditText = referenceNoEditText;
    this.textViewExpiry = textViewExpiry;
    this.textViewIssued = textViewIssued;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentQualificationsDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root is returned detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentQualificationsDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; addView does it when attachToParent is true, which then
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_qualifications_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentQualificationsDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Before each search, id is set to that view's ID, so breaking out leaves id on the first view
    // not found, and the remaining IDs go unchecked.
    missingId: {
      id = R.id.addFile;
      // findChildViewById looks among the views under the root and yields null when the ID is
      // missing, which leads to the break below.
      TextView addFile = ViewBindings.findChildViewById(rootView, id);
      if (addFile == null) {
        break missingId;
      }

      id = R.id.add_file_progress_bar;
      ProgressBar addFileProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (addFileProgressBar == null) {
        break missingId;
      }

      id = R.id.employee_text_view;
      TextView employeeTextView = ViewBindings.findChildViewById(rootView, id);
      if (employeeTextView == null) {
        break missingId;
      }

      id = R.id.files_list;
      RecyclerView filesList = ViewBindings.findChildViewById(rootView, id);
      if (filesList == null) {
        break missingId;
      }

      id = R.id.provider_edit_text;
      EditText providerEditText = ViewBindings.findChildViewById(rootView, id);
      if (providerEditText == null) {
        break missingId;
      }

      // The cast comes after five lookups. A root of the wrong class therefore raises
      // ClassCastException only if addFile through provider_edit_text were all found.
      NestedScrollView pumpReadingDetailContainer = (NestedScrollView) rootView;

      id = R.id.qualification_edit_text;
      EditText qualificationEditText = ViewBindings.findChildViewById(rootView, id);
      if (qualificationEditText == null) {
        break missingId;
      }

      id = R.id.qualification_icon_button;
      Button qualificationIconButton = ViewBindings.findChildViewById(rootView, id);
      if (qualificationIconButton == null) {
        break missingId;
      }

      id = R.id.qualification_icon_image_button;
      ImageButton qualificationIconImageButton = ViewBindings.findChildViewById(rootView, id);
      if (qualificationIconImageButton == null) {
        break missingId;
      }

      id = R.id.qualification_notes_edit_text;
      EditText qualificationNotesEditText = ViewBindings.findChildViewById(rootView, id);
      if (qualificationNotesEditText == null) {
        break missingId;
      }

      id = R.id.qualifications_detail_view;
      LinearLayout qualificationsDetailView = ViewBindings.findChildViewById(rootView, id);
      if (qualificationsDetailView == null) {
        break missingId;
      }

      id = R.id.reference_no_edit_text;
      EditText referenceNoEditText = ViewBindings.findChildViewById(rootView, id);
      if (referenceNoEditText == null) {
        break missingId;
      }

      id = R.id.textViewExpiry;
      TextView textViewExpiry = ViewBindings.findChildViewById(rootView, id);
      if (textViewExpiry == null) {
        break missingId;
      }

      id = R.id.textViewIssued;
      TextView textViewIssued = ViewBindings.findChildViewById(rootView, id);
      if (textViewIssued == null) {
        break missingId;
      }

      // The root is cast again for rootView; it cannot fail, since the cast for
      // pumpReadingDetailContainer already succeeded.
      return new FragmentQualificationsDetailBinding((NestedScrollView) rootView, addFile,
          addFileProgressBar, employeeTextView, filesList, providerEditText,
          pumpReadingDetailContainer, qualificationEditText, qualificationIconButton,
          qualificationIconImageButton, qualificationNotesEditText, qualificationsDetailView,
          referenceNoEditText, textViewExpiry, textViewIssued);
    }
    // Example: if textViewIssued is the only missing view, every other lookup succeeds, and the
    // message names com.milenia.farmsimple:id/textViewIssued.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the fragment_job_detail layout so callers reach each child view through a typed field
 * instead of repeated lookups. Callers either use an inflate overload, which inflates the layout
 * and hands the root to bind, or call bind on a root they inflated themselves. bind looks up every
 * required child by id in a fixed order. It stops at the first absent one and throws naming that
 * id, and builds the binding only once all are found. The root must be a FrameLayout; getRoot
 * returns it, and it is also stored as jobDetailContainer.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;
import com.milenia.farmsimple.general.FsMapView;

/**
 * Holds one final reference per view, filled once by bind with no way to rebind, so each newly
 * inflated layout needs its own binding object.
 */
public final class FragmentJobDetailBinding implements ViewBinding {
  /**
   * The layout's top view; jobDetailContainer holds the very same object, so the two fields always
   * refer to one view.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView addFile;

  @NonNull
  public final ProgressBar addFileProgressBar;

  @NonNull
  public final EditText editTextDescription;

  @NonNull
  public final EditText editTextNotes;

  @NonNull
  public final RecyclerView filesList;

  @NonNull
  public final ImageView itemIcon;

  @NonNull
  public final Button jobAddChangePhotoButton;

  @NonNull
  public final LinearLayout jobAddChangePhotoView;

  @NonNull
  public final TextView jobCompletedTimeTextView;

  @NonNull
  public final Button jobDeletePhotoButton;

  @NonNull
  public final LinearLayout jobDeletePhotoView;

  /**
   * Not found by id: bind stores the cast root itself here, so this is identical to getRoot() and
   * can never be the subject of the missing-id error.
   */
  @NonNull
  public final FrameLayout jobDetailContainer;

  @NonNull
  public final LinearLayout jobDetailView;

  @NonNull
  public final LinearLayout jobFilesLinearLayout;

  @NonNull
  public final ImageView jobMapImageView;

  @NonNull
  public final LinearLayout jobMapLayout;

  @NonNull
  public final TextView jobMapTextView;

  @NonNull
  public final LinearLayout jobMapView;

  @NonNull
  public final LinearLayout jobPhotoLinearLayout;

  @NonNull
  public final LinearLayout jobPhotoView;

  @NonNull
  public final TextView jobStartedTimeTextView;

  @NonNull
  public final ImageView jobStatusImageView;

  @NonNull
  public final ImageView jobThumbnailImageView;

  /**
   * Typed as LinearLayout, not ProgressBar, so ProgressBar methods are not available on it; show
   * or hide it through View calls such as setVisibility.
   */
  @NonNull
  public final LinearLayout jobThumbnailProgressBar;

  @NonNull
  public final TextView mapMarkerSubtitleTextView;

  @NonNull
  public final TextView mapMarkerTitleTextView;

  @NonNull
  public final FsMapView mapView;

  @NonNull
  public final ImageView priorityImageView;

  @NonNull
  public final TextView textViewAssigned;

  @NonNull
  public final TextView textViewCategory;

  @NonNull
  public final TextView textViewCategoryType;

  @NonNull
  public final TextView textViewCompleted;

  @NonNull
  public final TextView textViewCreator;

  @NonNull
  public final TextView textViewDue;

  @NonNull
  public final TextView textViewPriority;

  @NonNull
  public final TextView textViewStarted;

  @NonNull
  public final TextView textViewStatus;

  /**
   * Private, so bind is the only way to get an instance, and every argument has already been
   * checked non-null. The argument order in bind must match this list exactly, because many
   * parameters share a type (there are many TextViews) and a swap would still compile.
   */
  private FragmentJobDetailBinding(@NonNull FrameLayout rootView, @NonNull TextView addFile,
      @NonNull ProgressBar addFileProgressBar, @NonNull EditText editTextDescription,
      @NonNull EditText editTextNotes, @NonNull RecyclerView filesList,
      @NonNull ImageView itemIcon, @NonNull Button jobAddChangePhotoButton,
      @NonNull LinearLayout jobAddChangePhotoView, @NonNull TextView jobCompletedTimeTextView,
      @NonNull Button jobDeletePhotoButton, @NonNull LinearLayout jobDeletePhotoView,
      @NonNull FrameLayout jobDetailContainer, @NonNull LinearLayout jobDetailView,
      @NonNull LinearLayout jobFilesLinearLayout, @NonNull ImageView jobMapImageView,
      @NonNull LinearLayout jobMapLayout, @NonNull TextView jobMapTextView,
      @NonNull LinearLayout jobMapView, @NonNull LinearLayout jobPhotoLinearLayout,
      @NonNull LinearLayout jobPhotoView, @NonNull TextView jobStartedTimeTextView,
      @NonNull ImageView jobStatusImageView, @NonNull ImageView jobThumbnailImageView,
      @NonNull LinearLayout jobThumbnailProgressBar, @NonNull TextView mapMarkerSubtitleTextView,
      @NonNull TextView mapMarkerTitleTextView, @NonNull FsMapView mapView,
      @NonNull ImageView priorityImageView, @NonNull TextView textViewAssigned,
      @NonNull TextView textViewCategory, @NonNull TextView textViewCategoryType,
      @NonNull TextView textViewCompleted, @NonNull TextView textViewCreator,
      @NonNull TextView textViewDue, @NonNull TextView textViewPriority,
      @NonNull TextView textViewStarted, @NonNull TextView textViewStatus) {
    this.rootView = rootView;
    this.addFile = addFile;
    this.addFileProgressBar = addFileProgressBar;
    this.editTextDescription = editTextDescription;
    this.editTextNotes = editTextNotes;
    this.filesList = filesList;
    this.itemIcon = itemIcon;
    this.jobAddChangePhotoButton = jobAddChangePhotoButton;
    this.jobAddChangePhotoView = jobAddChangePhotoView;
    this.jobCompletedTimeTextView = jobCompletedTimeTextView;
    this.jobDeletePhotoButton = jobDeletePhotoButton;
    this.jobDeletePhotoView = jobDeletePhotoView;
    this.jobDetailContainer = jobDetailContainer;
    this.jobDetailView = jobDetailView;
    this.jobFilesLinearLayout = jobFilesLinearLayout;
    this.jobMapImageView = jobMapImageView;
    this.jobMapLayout = jobMapLayout;
    this.jobMapTextView = jobMapTextView;
    this.jobMapView = jobMapView;
    this.jobPhotoLinearLayout = jobPhotoLinearLayout;
    this.jobPhotoView = jobPhotoView;
    this.jobStartedTimeTextView = jobStartedTimeTextView;
    this.jobStatusImageView = jobStatusImageView;
    this.jobThumbnailImageView = jobThumbnailImageView;
    this.jobThumbnailProgressBar = jobThumbnailProgressBar;
    this.mapMarkerSubtitleTextView = mapMarkerSubtitleTextView;
    this.mapMarkerTitleTextView = mapMarkerTitleTextView;
    this.mapView = mapView;
    this.priorityImageView = priorityImageView;
    this.textViewAssigned = textViewAssigned;
    this.textViewCategory = textViewCategory;
    this.textViewCategoryType = textViewCategoryType;
    this.textViewCompleted = textViewCompleted;
    this.textViewCreator = textViewCreator;
    this.textViewDue = textViewDue;
    this.textViewPriority = textViewPriority;
    this.textViewStarted = textViewStarted;
    this.textViewStatus = textViewStatus;
  }

  /**
   * Returns the top FrameLayout of the bound hierarchy, the view to place into a parent or window.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root is not attached and the layout attributes on the root
   * element are not turned into LayoutParams; use the three-argument form when a parent is known.
   */
  @NonNull
  public static FragmentJobDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; with attachToParent true and a null
   * parent, the addView call throws NullPointerException.
   */
  @NonNull
  public static FragmentJobDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, even when the caller asked to attach, because inflating with
    // attach true returns the parent rather than the new root, and bind needs the root to cast it
    // and search its children.
    View root = inflater.inflate(R.layout.fragment_job_detail, parent, false);
    // Attaching by hand afterwards lets the returned binding still point at the layout root while
    // the view ends up inside the parent as requested.
    if (attachToParent) {
      parent.addView(root);
    }
    // If a required child is missing, bind throws here, after the root may already have been added
    // to parent.
    return bind(root);
  }

  /**
   * Works on any view inflated elsewhere, provided it is a FrameLayout holding every required id.
   * Each lookup result is cast to its field's type, so a view of the wrong class under a known id
   * throws ClassCastException instead of the missing-id error.
   */
  @NonNull
  public static FragmentJobDetailBinding bind(@NonNull View rootView) {
    // Always holds the id currently being looked up, so when a check breaks out of the block
    // below, the code after it knows which view was missing.
    int id;
    // Labeled block used as a single exit: every break skips the successful return and lands on
    // the error path, so one throw serves all lookups.
    missingId: {
      id = R.id.addFile;
      // findChildViewById searches the children of rootView and their descendants, not rootView
      // itself, and returns null when nothing has the id.
      TextView addFile = ViewBindings.findChildViewById(rootView, id);
      if (addFile == null) {
        break missingId;
      }

      id = R.id.add_file_progress_bar;
      ProgressBar addFileProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (addFileProgressBar == null) {
        break missingId;
      }

      id = R.id.editTextDescription;
      EditText editTextDescription = ViewBindings.findChildViewById(rootView, id);
      if (editTextDescription == null) {
        break missingId;
      }

      // Lookups run in this fixed order and only the first absent id is reported; if editTextNotes
      // and files_list were both missing, the error names editTextNotes and files_list is never
      // checked.
      id = R.id.editTextNotes;
      EditText editTextNotes = ViewBindings.findChildViewById(rootView, id);
      if (editTextNotes == null) {
        break missingId;
      }

      id = R.id.files_list;
      RecyclerView filesList = ViewBindings.findChildViewById(rootView, id);
      if (filesList == null) {
        break missingId;
      }

      id = R.id.item_icon;
      ImageView itemIcon = ViewBindings.findChildViewById(rootView, id);
      if (itemIcon == null) {
        break missingId;
      }

      id = R.id.job_add_change_photo_button;
      Button jobAddChangePhotoButton = ViewBindings.findChildViewById(rootView, id);
      if (jobAddChangePhotoButton == null) {
        break missingId;
      }

      id = R.id.job_add_change_photo_view;
      LinearLayout jobAddChangePhotoView = ViewBindings.findChildViewById(rootView, id);
      if (jobAddChangePhotoView == null) {
        break missingId;
      }

      id = R.id.job_completed_time_text_view;
      TextView jobCompletedTimeTextView = ViewBindings.findChildViewById(rootView, id);
      if (jobCompletedTimeTextView == null) {
        break missingId;
      }

      id = R.id.job_delete_photo_button;
      Button jobDeletePhotoButton = ViewBindings.findChildViewById(rootView, id);
      if (jobDeletePhotoButton == null) {
        break missingId;
      }

      id = R.id.job_delete_photo_view;
      LinearLayout jobDeletePhotoView = ViewBindings.findChildViewById(rootView, id);
      if (jobDeletePhotoView == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so a root that is not a FrameLayout fails here
      // with ClassCastException, but only after the eleven lookups above have all succeeded.
      FrameLayout jobDetailContainer = (FrameLayout) rootView;

      id = R.id.job_detail_view;
      LinearLayout jobDetailView = ViewBindings.findChildViewById(rootView, id);
      if (jobDetailView == null) {
        break missingId;
      }

      id = R.id.job_files_linear_layout;
      LinearLayout jobFilesLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (jobFilesLinearLayout == null) {
        break missingId;
      }

      id = R.id.job_map_image_view;
      ImageView jobMapImageView = ViewBindings.findChildViewById(rootView, id);
      if (jobMapImageView == null) {
        break missingId;
      }

      id = R.id.job_map_layout;
      LinearLayout jobMapLayout = ViewBindings.findChildViewById(rootView, id);
      if (jobMapLayout == null) {
        break missingId;
      }

      id = R.id.job_map_text_view;
      TextView jobMapTextView = ViewBindings.findChildViewById(rootView, id);
      if (jobMapTextView == null) {
        break missingId;
      }

      id = R.id.job_map_view;
      LinearLayout jobMapView = ViewBindings.findChildViewById(rootView, id);
      if (jobMapView == null) {
        break missingId;
      }

      id = R.id.job_photo_linear_layout;
      LinearLayout jobPhotoLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (jobPhotoLinearLayout == null) {
        break missingId;
      }

      id = R.id.job_photo_view;
      LinearLayout jobPhotoView = ViewBindings.findChildViewById(rootView, id);
      if (jobPhotoView == null) {
        break missingId;
      }

      id = R.id.job_started_time_text_view;
      TextView jobStartedTimeTextView = ViewBindings.findChildViewById(rootView, id);
      if (jobStartedTimeTextView == null) {
        break missingId;
      }

      id = R.id.job_status_image_view;
      ImageView jobStatusImageView = ViewBindings.findChildViewById(rootView, id);
      if (jobStatusImageView == null) {
        break missingId;
      }

      id = R.id.job_thumbnail_image_view;
      ImageView jobThumbnailImageView = ViewBindings.findChildViewById(rootView, id);
      if (jobThumbnailImageView == null) {
        break missingId;
      }

      // Fetched as a LinearLayout despite its id, so the layout must declare a LinearLayout or a
      // subclass under this id.
      id = R.id.job_thumbnail_progress_bar;
      LinearLayout jobThumbnailProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (jobThumbnailProgressBar == null) {
        break missingId;
      }

      id = R.id.map_marker_subtitle_text_view;
      TextView mapMarkerSubtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (mapMarkerSubtitleTextView == null) {
        break missingId;
      }

      id = R.id.map_marker_title_text_view;
      TextView mapMarkerTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (mapMarkerTitleTextView == null) {
        break missingId;
      }

      id = R.id.map_view;
      FsMapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.priority_image_view;
      ImageView priorityImageView = ViewBindings.findChildViewById(rootView, id);
      if (priorityImageView == null) {
        break missingId;
      }

      id = R.id.textViewAssigned;
      TextView textViewAssigned = ViewBindings.findChildViewById(rootView, id);
      if (textViewAssigned == null) {
        break missingId;
      }

      id = R.id.textViewCategory;
      TextView textViewCategory = ViewBindings.findChildViewById(rootView, id);
      if (textViewCategory == null) {
        break missingId;
      }

      id = R.id.textViewCategoryType;
      TextView textViewCategoryType = ViewBindings.findChildViewById(rootView, id);
      if (textViewCategoryType == null) {
        break missingId;
      }

      id = R.id.textViewCompleted;
      TextView textViewCompleted = ViewBindings.findChildViewById(rootView, id);
      if (textViewCompleted == null) {
        break missingId;
      }

      id = R.id.textViewCreator;
      TextView textViewCreator = ViewBindings.findChildViewById(rootView, id);
      if (textViewCreator == null) {
        break missingId;
      }

      id = R.id.textViewDue;
      TextView textViewDue = ViewBindings.findChildViewById(rootView, id);
      if (textViewDue == null) {
        break missingId;
      }

      id = R.id.textViewPriority;
      TextView textViewPriority = ViewBindings.findChildViewById(rootView, id);
      if (textViewPriority == null) {
        break missingId;
      }

      id = R.id.textViewStarted;
      TextView textViewStarted = ViewBindings.findChildViewById(rootView, id);
      if (textViewStarted == null) {
        break missingId;
      }

      id = R.id.textViewStatus;
      TextView textViewStatus = ViewBindings.findChildViewById(rootView, id);
      if (textViewStatus == null) {
        break missingId;
      }

      // Reached only when no lookup broke out; the root cast here is the same as the earlier one
      // for jobDetailContainer.
      return new FragmentJobDetailBinding((FrameLayout) rootView, addFile, addFileProgressBar,
          editTextDescription, editTextNotes, filesList, itemIcon, jobAddChangePhotoButton,
          jobAddChangePhotoView, jobCompletedTimeTextView, jobDeletePhotoButton,
          jobDeletePhotoView, jobDetailContainer, jobDetailView, jobFilesLinearLayout,
          jobMapImageView, jobMapLayout, jobMapTextView, jobMapView, jobPhotoLinearLayout,
          jobPhotoView, jobStartedTimeTextView, jobStatusImageView, jobThumbnailImageView,
          jobThumbnailProgressBar, mapMarkerSubtitleTextView, mapMarkerTitleTextView, mapView,
          priorityImageView, textViewAssigned, textViewCategory, textViewCategoryType,
          textViewCompleted, textViewCreator, textViewDue, textViewPriority, textViewStarted,
          textViewStatus);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, so the message
    // identifies the view in the layout rather than showing a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException and never returned as null, so callers
    // of bind or inflate get either a complete binding or an exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

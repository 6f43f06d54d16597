/*
 * Holds typed references to the views of the toolbox-meeting detail layout. Its root is a
 * NestedScrollView holding eleven TextViews, two EditTexts, a ProgressBar, three RecyclerViews and
 * five LinearLayout sections. inflate builds the tree from
 * R.layout.fragment_toolbox_meeting_detail and passes it to bind. bind resolves twenty-two
 * children by ID, in the order the fields are declared, and constructs the binding only when every
 * one is found. pumpReadingDetailContainer is not looked up: bind sets it to the root itself, so
 * it and getRoot return the same NestedScrollView.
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
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/**
 * Twenty-three public final fields, each assigned once in the private constructor, which only bind
 * calls.
 */
public final class FragmentToolboxMeetingDetailBinding implements ViewBinding {
  /**
   * Typed as NestedScrollView so getRoot can return that type. bind therefore casts whatever root
   * it receives to NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView addFile;

  @NonNull
  public final ProgressBar addFileProgressBar;

  @NonNull
  public final TextView addMeetingActionTextView;

  @NonNull
  public final TextView addMeetingIssueTextView;

  @NonNull
  public final TextView attendanceTextView;

  @NonNull
  public final TextView completedTimeTextView;

  @NonNull
  public final TextView creatorTextView;

  @NonNull
  public final EditText editTextDescription;

  @NonNull
  public final TextView farmTextView;

  /**
   * One of three RecyclerViews here, with meetingActionList and meetingIssueList. The binding only
   * resolves them and configures nothing on them.
   */
  @NonNull
  public final RecyclerView filesList;

  @NonNull
  public final LinearLayout inductionDetailView;

  @NonNull
  public final RecyclerView meetingActionList;

  @NonNull
  public final TextView meetingDateTextView;

  @NonNull
  public final RecyclerView meetingIssueList;

  @NonNull
  public final LinearLayout meetingNotesLayout;

  @NonNull
  public final EditText notesEditText;

  /**
   * bind always fills this with the root view, so it is non-null for every instance bind returns
   * even though the annotation allows null.
   */
  @Nullable
  public final NestedScrollView pumpReadingDetailContainer;

  @NonNull
  public final TextView startedTimeTextView;

  @NonNull
  public final TextView textViewCompleted;

  @NonNull
  public final TextView textViewStarted;

  @NonNull
  public final LinearLayout toolboxMeetingActionsLayout;

  @NonNull
  public final LinearLayout toolboxMeetingFilesLayout;

  @NonNull
  public final LinearLayout toolboxMeetingIssuesLayout;

  /**
   * Takes the root and every child in field order. The argument list in bind must match it
   * exactly, because many parameters share the TextView or LinearLayout type and a swapped pair
   * would still compile.
   */
  private FragmentToolboxMeetingDetailBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView addFile, @NonNull ProgressBar addFileProgressBar,
      @NonNull TextView addMeetingActionTextView, @NonNull TextView addMeetingIssueTextView,
      @NonNull TextView attendanceTextView, @NonNull TextView completedTimeTextView,
      @NonNull TextView creatorTextView, @NonNull EditText editTextDescription,
      @NonNull TextView farmTextView, @NonNull RecyclerView filesList,
      @NonNull LinearLayout inductionDetailView, @NonNull RecyclerView meetingActionList,
      @NonNull TextView meetingDateTextView, @NonNull RecyclerView meetingIssueList,
      @NonNull LinearLayout meetingNotesLayout, @NonNull EditText notesEditText,
      @Nullable NestedScrollView pumpReadingDetailContainer,
      @NonNull TextView startedTimeTextView, @NonNull TextView textViewCompleted,
      @NonNull TextView textViewStarted, @NonNull LinearLayout toolboxMeetingActionsLayout,
      @NonNull LinearLayout toolboxMeetingFilesLayout,
      @NonNull LinearLayout toolboxMeetingIssuesLayout) {
    this.rootView = rootView;
    this.addFile = addFile;
    this.addFileProgressBar = addFileProgressBar;
    this.addMeetingActionTextView = addMeetingActionTextView;
    this.addMeetingIssueTextView = addMeetingIssueTextView;
    this.attendanceTextView = attendanceTextView;
    this.completedTimeTextView = completedTimeTextView;
    this.creatorTextView = creatorTextView;
    this.editTextDescription = editTextDescription;
    this.farmTextView = farmTextView;
    this.filesList = filesList;
    this.inductionDetailView = inductionDetailView;
    this.meetingActionList = meetingActionList;
    this.meetingDateTextView = meetingDateTextView;
    this.meetingIssueList = meetingIssueList;
    this.meetingNotesLayout = meetingNotesLayout;
    this.notesEditText = notesEditText;
    this.pumpReadingDetailContainer = pumpReadingDetailContainer;
    this.startedTimeTextView = startedTimeTextView;
    this.textViewCompleted = textViewCompleted;
    this.textViewStarted = textViewStarted;
    this.toolboxMeetingActionsLayout = toolboxMeetingActionsLayout;
    this.toolboxMeetingFilesLayout = toolboxMeetingFilesLayout;
    this.toolboxMeetingIssuesLayout = toolboxMeetingIssuesLayout;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    // Returns the root passed to bind, the same object held in pumpReadingDetailContainer.
    return rootView;
  }

  @NonNull
  public static FragmentToolboxMeetingDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so nothing is attached and the root's layout parameters are not
    // resolved against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentToolboxMeetingDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false, because inflate with true returns the parent instead of the inflated
    // NestedScrollView that bind must receive.
    View root = inflater.inflate(R.layout.fragment_toolbox_meeting_detail, parent, false);
    // parent must be non-null when attachToParent is true, since addView is then called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Example: with every view present except toolbox_meeting_files_layout, twenty lookups succeed
   * and the twenty-first breaks out. The message names toolbox_meeting_files_layout, and
   * toolbox_meeting_issues_layout is never checked.
   */
  @NonNull
  public static FragmentToolboxMeetingDetailBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // A break from any check lands after this block, skipping the constructor call, with id left
    // at the ID that failed.
    missingId: {
      id = R.id.addFile;
      TextView addFile = ViewBindings.findChildViewById(rootView, id);
      if (addFile == null) {
        break missingId;
      }

      id = R.id.add_file_progress_bar;
      ProgressBar addFileProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (addFileProgressBar == null) {
        break missingId;
      }

      id = R.id.add_meeting_action_text_view;
      TextView addMeetingActionTextView = ViewBindings.findChildViewById(rootView, id);
      if (addMeetingActionTextView == null) {
        break missingId;
      }

      id = R.id.add_meeting_issue_text_view;
      TextView addMeetingIssueTextView = ViewBindings.findChildViewById(rootView, id);
      if (addMeetingIssueTextView == null) {
        break missingId;
      }

      id = R.id.attendance_text_view;
      TextView attendanceTextView = ViewBindings.findChildViewById(rootView, id);
      if (attendanceTextView == null) {
        break missingId;
      }

      id = R.id.completed_time_text_view;
      TextView completedTimeTextView = ViewBindings.findChildViewById(rootView, id);
      if (completedTimeTextView == null) {
        break missingId;
      }

      id = R.id.creator_text_view;
      TextView creatorTextView = ViewBindings.findChildViewById(rootView, id);
      if (creatorTextView == null) {
        break missingId;
      }

      id = R.id.editTextDescription;
      EditText editTextDescription = ViewBindings.findChildViewById(rootView, id);
      if (editTextDescription == null) {
        break missingId;
      }

      id = R.id.farm_text_view;
      TextView farmTextView = ViewBindings.findChildViewById(rootView, id);
      if (farmTextView == null) {
        break missingId;
      }

      id = R.id.files_list;
      RecyclerView filesList = ViewBindings.findChildViewById(rootView, id);
      if (filesList == null) {
        break missingId;
      }

      id = R.id.induction_detail_view;
      LinearLayout inductionDetailView = ViewBindings.findChildViewById(rootView, id);
      if (inductionDetailView == null) {
        break missingId;
      }

      id = R.id.meeting_action_list;
      RecyclerView meetingActionList = ViewBindings.findChildViewById(rootView, id);
      if (meetingActionList == null) {
        break missingId;
      }

      id = R.id.meeting_date_text_view;
      TextView meetingDateTextView = ViewBindings.findChildViewById(rootView, id);
      if (meetingDateTextView == null) {
        break missingId;
      }

      id = R.id.meeting_issue_list;
      RecyclerView meetingIssueList = ViewBindings.findChildViewById(rootView, id);
      if (meetingIssueList == null) {
        break missingId;
      }

      id = R.id.meeting_notes_layout;
      LinearLayout meetingNotesLayout = ViewBindings.findChildViewById(rootView, id);
      if (meetingNotesLayout == null) {
        break missingId;
      }

      id = R.id.notes_edit_text;
      EditText notesEditText = ViewBindings.findChildViewById(rootView, id);
      if (notesEditText == null) {
        break missingId;
      }

      // No lookup here, so id keeps R.id.notes_edit_text. If the root is not a NestedScrollView,
      // this cast throws ClassCastException, and the later children are not checked.
      NestedScrollView pumpReadingDetailContainer = (NestedScrollView) rootView;

      id = R.id.started_time_text_view;
      TextView startedTimeTextView = ViewBindings.findChildViewById(rootView, id);
      if (startedTimeTextView == null) {
        break missingId;
      }

      id = R.id.textViewCompleted;
      TextView textViewCompleted = ViewBindings.findChildViewById(rootView, id);
      if (textViewCompleted == null) {
        break missingId;
      }

      id = R.id.textViewStarted;
      TextView textViewStarted = ViewBindings.findChildViewById(rootView, id);
      if (textViewStarted == null) {
        break missingId;
      }

      id = R.id.toolbox_meeting_actions_layout;
      LinearLayout toolboxMeetingActionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (toolboxMeetingActionsLayout == null) {
        break missingId;
      }

      id = R.id.toolbox_meeting_files_layout;
      LinearLayout toolboxMeetingFilesLayout = ViewBindings.findChildViewById(rootView, id);
      if (toolboxMeetingFilesLayout == null) {
        break missingId;
      }

      id = R.id.toolbox_meeting_issues_layout;
      LinearLayout toolboxMeetingIssuesLayout = ViewBindings.findChildViewById(rootView, id);
      if (toolboxMeetingIssuesLayout == null) {
        break missingId;
      }

      // The root is cast a second time for the rootView field, so rootView and
      // pumpReadingDetailContainer hold the same object.
      return new FragmentToolboxMeetingDetailBinding((NestedScrollView) rootView, addFile,
          addFileProgressBar, addMeetingActionTextView, addMeetingIssueTextView, attendanceTextView,
          completedTimeTextView, creatorTextView, editTextDescription, farmTextView, filesList,
          inductionDetailView, meetingActionList, meetingDateTextView, meetingIssueList,
          meetingNotesLayout, notesEditText, pumpReadingDetailContainer, startedTimeTextView,
          textViewCompleted, textViewStarted, toolboxMeetingActionsLayout, toolboxMeetingFilesLayout,
          toolboxMeetingIssuesLayout);
    }
    // Only reached through a break. getResourceName converts the failed integer ID into its
    // package:type/entry name, which is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

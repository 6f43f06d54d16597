/*
 * Wraps the livestock detail layout in typed references: a ConstraintLayout with four edit fields,
 * two icon buttons, a job-history header and list, a progress bar and a text view. inflate builds
 * the tree from R.layout.activity_livestock_detail, and bind resolves ten children by id in a
 * fixed order before calling the private constructor. bind either returns an instance whose fields
 * are all non-null or throws, naming the first id it could not find.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ActivityLivestockDetailBinding implements ViewBinding {
  /**
   * Held privately and handed out only by getRoot, so callers cannot replace the root.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar historyProgressBar;

  /**
   * This Button and the ImageButton below are separate fields bound to different ids. Both must be
   * present in the layout for bind to succeed.
   */
  @NonNull
  public final Button livestockIconButton;

  @NonNull
  public final ImageButton livestockIconImageButton;

  @NonNull
  public final LinearLayout livestockJobHistoryHeader;

  @NonNull
  public final RecyclerView livestockJobHistoryList;

  @NonNull
  public final EditText livestockNameEditText;

  @NonNull
  public final TextView livestockNoHistoryTextView;

  @NonNull
  public final EditText livestockNotesEditText;

  @NonNull
  public final EditText livestockNumberEditText;

  @NonNull
  public final EditText livestockTypeEditText;

  /**
   * Private, so instances come only from bind, which ensures each argument was found in the tree.
   */
  private ActivityLivestockDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar historyProgressBar, @NonNull Button livestockIconButton,
      @NonNull ImageButton livestockIconImageButton,
      @NonNull LinearLayout livestockJobHistoryHeader,
      @NonNull RecyclerView livestockJobHistoryList, @NonNull EditText livestockNameEditText,
      @NonNull TextView livestockNoHistoryTextView, @NonNull EditText livestockNotesEditText,
      @NonNull EditText livestockNumberEditText, @NonNull EditText livestockTypeEditText) {
    this.rootView = rootView;
    this.historyProgressBar = historyProgressBar;
    this.livestockIconButton = livestockIconButton;
    this.livestockIconImageButton = livestockIconImageButton;
    this.livestockJobHistoryHeader = livestockJobHistoryHeader;
    this.livestockJobHistoryList = livestockJobHistoryList;
    this.livestockNameEditText = livestockNameEditText;
    this.livestockNoHistoryTextView = livestockNoHistoryTextView;
    this.livestockNotesEditText = livestockNotesEditText;
    this.livestockNumberEditText = livestockNumberEditText;
    this.livestockTypeEditText = livestockTypeEditText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attachment.
   */
  @NonNull
  public static ActivityLivestockDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToRoot is always false in the inflater call, so attachment happens only through the
   * addView below. Passing attachToParent true with a null parent fails there with a
   * NullPointerException.
   */
  @NonNull
  public static ActivityLivestockDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_livestock_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any already inflated view whose root is a ConstraintLayout and which contains the ten
   * ids. A different root type fails at the cast in the return.
   */
  @NonNull
  public static ActivityLivestockDetailBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.history_progress_bar;
      ProgressBar historyProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (historyProgressBar == null) {
        break missingId;
      }

      id = R.id.livestock_icon_button;
      Button livestockIconButton = ViewBindings.findChildViewById(rootView, id);
      if (livestockIconButton == null) {
        break missingId;
      }

      // Trace: a tree that has livestock_icon_button but no livestock_icon_image_button passes the
      // first two checks and breaks here. The error then names
      // package:id/livestock_icon_image_button.
      id = R.id.livestock_icon_image_button;
      ImageButton livestockIconImageButton = ViewBindings.findChildViewById(rootView, id);
      if (livestockIconImageButton == null) {
        break missingId;
      }

      id = R.id.livestock_job_history_header;
      LinearLayout livestockJobHistoryHeader = ViewBindings.findChildViewById(rootView, id);
      if (livestockJobHistoryHeader == null) {
        break missingId;
      }

      id = R.id.livestock_job_history_list;
      RecyclerView livestockJobHistoryList = ViewBindings.findChildViewById(rootView, id);
      if (livestockJobHistoryList == null) {
        break missingId;
      }

      id = R.id.livestock_name_edit_text;
      EditText livestockNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (livestockNameEditText == null) {
        break missingId;
      }

      id = R.id.livestock_no_history_text_view;
      TextView livestockNoHistoryTextView = ViewBindings.findChildViewById(rootView, id);
      if (livestockNoHistoryTextView == null) {
        break missingId;
      }

      id = R.id.livestock_notes_edit_text;
      EditText livestockNotesEditText = ViewBindings.findChildViewById(rootView, id);
      if (livestockNotesEditText == null) {
        break missingId;
      }

      id = R.id.livestock_number_edit_text;
      EditText livestockNumberEditText = ViewBindings.findChildViewById(rootView, id);
      if (livestockNumberEditText == null) {
        break missingId;
      }

      id = R.id.livestock_type_edit_text;
      EditText livestockTypeEditText = ViewBindings.findChildViewById(rootView, id);
      if (livestockTypeEditText == null) {
        break missingId;
      }

      // Reached only after all ten lookups have succeeded. The four EditText arguments share one
      // type, so their order has to match the constructor's parameter order by hand.
      return new ActivityLivestockDetailBinding((ConstraintLayout) rootView, historyProgressBar,
          livestockIconButton, livestockIconImageButton, livestockJobHistoryHeader,
          livestockJobHistoryList, livestockNameEditText, livestockNoHistoryTextView,
          livestockNotesEditText, livestockNumberEditText, livestockTypeEditText);
    }
    // Runs only on failure: getResourceName renders the id as package:type/name, so the thrown
    // message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the fragment_vet layout, whose root is a FrameLayout, to typed public fields: three
 * RecyclerViews, two EditTexts, ten TextViews, a ProgressBar, an ImageView, two LinearLayouts and
 * a plain View. inflate builds the tree and calls bind, which checks twenty child ids in order and
 * throws on the first one that is absent. The one remaining field, grazingDetailContainer, is the
 * root itself. The private constructor only stores what bind found, so a binding exists only when
 * every required view does.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public final class FragmentVetBinding implements ViewBinding {
  /**
   * The same object as grazingDetailContainer; getRoot returns it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView activityLivestockList;

  @NonNull
  public final RecyclerView activityProductsList;

  @NonNull
  public final TextView addFile;

  @NonNull
  public final ProgressBar addFileProgressBar;

  @NonNull
  public final TextView addLivestock;

  @NonNull
  public final TextView addProduct;

  @NonNull
  public final TextView completedTimeTextView;

  /**
   * Typed as LinearLayout, so the view with id detail_progress_bar must be a LinearLayout or bind
   * fails with ClassCastException.
   */
  @NonNull
  public final LinearLayout detailProgressBar;

  @NonNull
  public final EditText editTextDescription;

  @NonNull
  public final EditText editTextNotes;

  @NonNull
  public final RecyclerView filesList;

  /**
   * Not found by id: bind assigns the root FrameLayout, so it and getRoot() are the same view.
   */
  @NonNull
  public final FrameLayout grazingDetailContainer;

  @NonNull
  public final TextView startedTimeTextView;

  @NonNull
  public final ImageView statusImageView;

  @NonNull
  public final TextView textViewCompleted;

  @NonNull
  public final TextView textViewDue;

  @NonNull
  public final TextView textViewOperators;

  @NonNull
  public final TextView textViewStarted;

  @NonNull
  public final TextView textViewStatus;

  @NonNull
  public final LinearLayout vetDetailView;

  /**
   * Typed as plain View, so any view class under id view satisfies bind.
   */
  @NonNull
  public final View view;

  private FragmentVetBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView activityLivestockList, @NonNull RecyclerView activityProductsList,
      @NonNull TextView addFile, @NonNull ProgressBar addFileProgressBar,
      @NonNull TextView addLivestock, @NonNull TextView addProduct,
      @NonNull TextView completedTimeTextView, @NonNull LinearLayout detailProgressBar,
      @NonNull EditText editTextDescription, @NonNull EditText editTextNotes,
      @NonNull RecyclerView filesList, @NonNull FrameLayout grazingDetailContainer,
      @NonNull TextView startedTimeTextView, @NonNull ImageView statusImageView,
      @NonNull TextView textViewCompleted, @NonNull TextView textViewDue,
      @NonNull TextView textViewOperators, @NonNull TextView textViewStarted,
      @NonNull TextView textViewStatus, @NonNull LinearLayout vetDetailView, @NonNull View view) {
    this.rootView = rootView;
    this.activityLivestockList = activityLivestockList;
    this.activityProductsList = activityProductsList;
    this.addFile = addFile;
    this.addFileProgressBar = addFileProgressBar;
    this.addLivestock = addLivestock;
    this.addProduct = addProduct;
    this.completedTimeTextView = completedTimeTextView;
    this.detailProgressBar = detailProgressBar;
    this.editTextDescription = editTextDescription;
    this.editTextNotes = editTextNotes;
    this.filesList = filesList;
    this.grazingDetailContainer = grazingDetailContainer;
    this.startedTimeTextView = startedTimeTextView;
    this.statusImageView = statusImageView;
    this.textViewCompleted = textViewCompleted;
    this.textViewDue = textViewDue;
    this.textViewOperators = textViewOperators;
    this.textViewStarted = textViewStarted;
    this.textViewStatus = textViewStatus;
    this.vetDetailView = vetDetailView;
    this.view = view;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVetBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root is not attached and gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; attaching happens through addView below.
    View root = inflater.inflate(R.layout.fragment_vet, parent, false);
    // Precondition: parent must be non-null when attachToParent is true, since addView is called
    // on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVetBinding bind(@NonNull View rootView) {
    // Set just before each lookup, so it still names the failed id when control leaves the block.
    int id;
    // Any failed lookup breaks out of this labelled block to the throw; only a run with no
    // failures reaches the return.
    missingId: {
      id = R.id.activity_livestock_list;
      // findChildViewById searches the root's descendants and yields null when the id is absent; a
      // view of the wrong class fails the cast instead.
      RecyclerView activityLivestockList = ViewBindings.findChildViewById(rootView, id);
      if (activityLivestockList == null) {
        break missingId;
      }

      id = R.id.activity_products_list;
      RecyclerView activityProductsList = ViewBindings.findChildViewById(rootView, id);
      if (activityProductsList == null) {
        break missingId;
      }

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

      id = R.id.addLivestock;
      TextView addLivestock = ViewBindings.findChildViewById(rootView, id);
      if (addLivestock == null) {
        break missingId;
      }

      id = R.id.add_product;
      TextView addProduct = ViewBindings.findChildViewById(rootView, id);
      if (addProduct == null) {
        break missingId;
      }

      id = R.id.completed_time_text_view;
      TextView completedTimeTextView = ViewBindings.findChildViewById(rootView, id);
      if (completedTimeTextView == null) {
        break missingId;
      }

      id = R.id.detail_progress_bar;
      LinearLayout detailProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (detailProgressBar == null) {
        break missingId;
      }

      id = R.id.editTextDescription;
      EditText editTextDescription = ViewBindings.findChildViewById(rootView, id);
      if (editTextDescription == null) {
        break missingId;
      }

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

      // The root is cast partway through the sequence, after the first eleven lookups, so a root
      // that is not a FrameLayout fails here with ClassCastException only if all of those succeed.
      FrameLayout grazingDetailContainer = (FrameLayout) rootView;

      id = R.id.started_time_text_view;
      TextView startedTimeTextView = ViewBindings.findChildViewById(rootView, id);
      if (startedTimeTextView == null) {
        break missingId;
      }

      id = R.id.status_image_view;
      ImageView statusImageView = ViewBindings.findChildViewById(rootView, id);
      if (statusImageView == null) {
        break missingId;
      }

      id = R.id.textViewCompleted;
      TextView textViewCompleted = ViewBindings.findChildViewById(rootView, id);
      if (textViewCompleted == null) {
        break missingId;
      }

      id = R.id.textViewDue;
      TextView textViewDue = ViewBindings.findChildViewById(rootView, id);
      if (textViewDue == null) {
        break missingId;
      }

      id = R.id.textViewOperators;
      TextView textViewOperators = ViewBindings.findChildViewById(rootView, id);
      if (textViewOperators == null) {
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

      id = R.id.vet_detail_view;
      LinearLayout vetDetailView = ViewBindings.findChildViewById(rootView, id);
      if (vetDetailView == null) {
        break missingId;
      }

      id = R.id.view;
      // The target type is View, so any view class matches; only absence triggers the break.
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      // rootView is cast to FrameLayout a second time for the root field; both casts yield the
      // same object as grazingDetailContainer.
      return new FragmentVetBinding((FrameLayout) rootView, activityLivestockList,
          activityProductsList, addFile, addFileProgressBar, addLivestock, addProduct,
          completedTimeTextView, detailProgressBar, editTextDescription, editTextNotes, filesList,
          grazingDetailContainer, startedTimeTextView, statusImageView, textViewCompleted,
          textViewDue, textViewOperators, textViewStarted, textViewStatus, vetDetailView, view);
    }
    // Reached only by break. For example, if both addLivestock and textViewDue were missing, the
    // lookups stop at addLivestock, the fifth one, and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

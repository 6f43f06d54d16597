/*
 * Binds the purchase order layout, a FrameLayout root holding order details, item and file lists,
 * add actions and status views, to twenty typed fields. inflate builds the tree from
 * R.layout.fragment_purchase_order and passes it to bind. bind resolves each child by ID, casts
 * the root once for purchaseDetailContainer, and hands everything to the private constructor in
 * one positional call. Any missing child ends bind with a NullPointerException naming that ID, so
 * a returned binding never has an empty field.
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

public final class FragmentPurchaseOrderBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView addFile;

  @NonNull
  public final ProgressBar addFileProgressBar;

  @NonNull
  public final TextView addPurchaseItem;

  @NonNull
  public final TextView completedTimeTextView;

  @NonNull
  public final EditText editTextDescription;

  @NonNull
  public final EditText editTextNotes;

  @NonNull
  public final RecyclerView filesList;

  @NonNull
  public final FrameLayout purchaseDetailContainer;

  @NonNull
  public final LinearLayout purchaseDetailView;

  @NonNull
  public final RecyclerView purchaseItemList;

  @NonNull
  public final LinearLayout purchaseOrderIdView;

  @NonNull
  public final TextView startedTimeTextView;

  @NonNull
  public final ImageView statusImageView;

  @NonNull
  public final TextView textViewCompleted;

  @NonNull
  public final TextView textViewOperators;

  @NonNull
  public final TextView textViewOrderId;

  @NonNull
  public final TextView textViewStarted;

  @NonNull
  public final TextView textViewStatus;

  @NonNull
  public final TextView textViewSupplier;

  @NonNull
  public final View view;

  /**
   * Every argument is positional, and many neighbours share the type TextView, so swapping two in
   * bind's call would compile and silently bind the wrong widgets; the order here and in bind must
   * match.
   */
  private FragmentPurchaseOrderBinding(@NonNull FrameLayout rootView, @NonNull TextView addFile,
      @NonNull ProgressBar addFileProgressBar, @NonNull TextView addPurchaseItem,
      @NonNull TextView completedTimeTextView, @NonNull EditText editTextDescription,
      @NonNull EditText editTextNotes, @NonNull RecyclerView filesList,
      @NonNull FrameLayout purchaseDetailContainer, @NonNull LinearLayout purchaseDetailView,
      @NonNull RecyclerView purchaseItemList, @NonNull LinearLayout purchaseOrderIdView,
      @NonNull TextView startedTimeTextView, @NonNull ImageView statusImageView,
      @NonNull TextView textViewCompleted, @NonNull TextView textViewOperators,
      @NonNull TextView textViewOrderId, @NonNull TextView textViewStarted,
      @NonNull TextView textViewStatus, @NonNull TextView textViewSupplier, @NonNull View view) {
    this.rootView = rootView;
    this.addFile = addFile;
    this.addFileProgressBar = addFileProgressBar;
    this.addPurchaseItem = addPurchaseItem;
    this.completedTimeTextView = completedTimeTextView;
    this.editTextDescription = editTextDescription;
    this.editTextNotes = editTextNotes;
    this.filesList = filesList;
    this.purchaseDetailContainer = purchaseDetailContainer;
    this.purchaseDetailView = purchaseDetailView;
    this.purchaseItemList = purchaseItemList;
    this.purchaseOrderIdView = purchaseOrderIdView;
    this.startedTimeTextView = startedTimeTextView;
    this.statusImageView = statusImageView;
    this.textViewCompleted = textViewCompleted;
    this.textViewOperators = textViewOperators;
    this.textViewOrderId = textViewOrderId;
    this.textViewStarted = textViewStarted;
    this.textViewStatus = textViewStatus;
    this.textViewSupplier = textViewSupplier;
    this.view = view;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPurchaseOrderBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is neither attached nor given parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPurchaseOrderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false, and attaching is done by addView below. A true
    // attachToParent with a null parent throws at that call.
    View root = inflater.inflate(R.layout.fragment_purchase_order, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPurchaseOrderBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in alphabetical order of field name, and id is set before each one. After a
    // break, id names the alphabetically first missing view, and nothing after it is checked.
    missingId: {
      id = R.id.addFile;
      // findChildViewById searches the views under the root and returns null when the ID is
      // absent. A match of the wrong class throws ClassCastException at this assignment instead of
      // breaking.
      TextView addFile = ViewBindings.findChildViewById(rootView, id);
      if (addFile == null) {
        break missingId;
      }

      id = R.id.add_file_progress_bar;
      ProgressBar addFileProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (addFileProgressBar == null) {
        break missingId;
      }

      id = R.id.addPurchaseItem;
      TextView addPurchaseItem = ViewBindings.findChildViewById(rootView, id);
      if (addPurchaseItem == null) {
        break missingId;
      }

      id = R.id.completed_time_text_view;
      TextView completedTimeTextView = ViewBindings.findChildViewById(rootView, id);
      if (completedTimeTextView == null) {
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

      // The root cast sits between the lookups. A root that is not a FrameLayout raises
      // ClassCastException only when the seven earlier lookups succeed; otherwise the missing-view
      // exception comes first.
      FrameLayout purchaseDetailContainer = (FrameLayout) rootView;

      id = R.id.purchase_detail_view;
      LinearLayout purchaseDetailView = ViewBindings.findChildViewById(rootView, id);
      if (purchaseDetailView == null) {
        break missingId;
      }

      id = R.id.purchase_item_list;
      RecyclerView purchaseItemList = ViewBindings.findChildViewById(rootView, id);
      if (purchaseItemList == null) {
        break missingId;
      }

      id = R.id.purchase_order_id_view;
      LinearLayout purchaseOrderIdView = ViewBindings.findChildViewById(rootView, id);
      if (purchaseOrderIdView == null) {
        break missingId;
      }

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

      id = R.id.textViewOperators;
      TextView textViewOperators = ViewBindings.findChildViewById(rootView, id);
      if (textViewOperators == null) {
        break missingId;
      }

      id = R.id.textViewOrderId;
      TextView textViewOrderId = ViewBindings.findChildViewById(rootView, id);
      if (textViewOrderId == null) {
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

      id = R.id.textViewSupplier;
      TextView textViewSupplier = ViewBindings.findChildViewById(rootView, id);
      if (textViewSupplier == null) {
        break missingId;
      }

      id = R.id.view;
      // Unlike the others, this lookup accepts any View subclass, so only a missing ID can make it
      // fail.
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      // The root is cast again here for rootView. That cast cannot fail, because the same cast
      // already succeeded for purchaseDetailContainer.
      return new FragmentPurchaseOrderBinding((FrameLayout) rootView, addFile, addFileProgressBar,
          addPurchaseItem, completedTimeTextView, editTextDescription, editTextNotes, filesList,
          purchaseDetailContainer, purchaseDetailView, purchaseItemList, purchaseOrderIdView,
          startedTimeTextView, statusImageView, textViewCompleted, textViewOperators,
          textViewOrderId, textViewStarted, textViewStatus, textViewSupplier, view);
    }
    // Example: if only R.id.view is missing, every earlier lookup succeeds, and the message ends
    // with com.milenia.farmsimple:id/view.
    String missingId = rootView.getResources().getResourceName(id);
    // bind signals absence by throwing, never by returning null, so callers need no null check on
    // its result.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

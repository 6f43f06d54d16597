/*
 * Binds the fragment_vet_product_batch_and_expiry layout, a NestedScrollView root holding two
 * EditTexts, to typed fields. inflate builds the tree and calls bind, which finds both EditTexts
 * by id and throws, naming the id, if either is absent.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentVetProductBatchAndExpiryBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final EditText batchNoEditText;

  @NonNull
  public final EditText expiryEditText;

  /**
   * Not looked up: bind assigns the root NestedScrollView, so it is the same view that getRoot
   * returns.
   */
  @NonNull
  public final NestedScrollView grainIngoingDetailContainer;

  private FragmentVetProductBatchAndExpiryBinding(@NonNull NestedScrollView rootView,
      @NonNull EditText batchNoEditText, @NonNull EditText expiryEditText,
      @NonNull NestedScrollView grainIngoingDetailContainer) {
    this.rootView = rootView;
    this.batchNoEditText = batchNoEditText;
    this.expiryEditText = expiryEditText;
    this.grainIngoingDetailContainer = grainIngoingDetailContainer;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVetProductBatchAndExpiryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVetProductBatchAndExpiryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params; attaching is done by addView, which needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_vet_product_batch_and_expiry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVetProductBatchAndExpiryBinding bind(@NonNull View rootView) {
    // Set before each lookup, so the throw can name whichever id was not found.
    int id;
    missingId: {
      id = R.id.batch_no_edit_text;
      EditText batchNoEditText = ViewBindings.findChildViewById(rootView, id);
      if (batchNoEditText == null) {
        break missingId;
      }

      id = R.id.expiry_edit_text;
      EditText expiryEditText = ViewBindings.findChildViewById(rootView, id);
      if (expiryEditText == null) {
        break missingId;
      }

      // The cast comes after both lookups, so a root of another type shows up as
      // ClassCastException only when both EditTexts exist.
      NestedScrollView grainIngoingDetailContainer = (NestedScrollView) rootView;

      return new FragmentVetProductBatchAndExpiryBinding((NestedScrollView) rootView,
          batchNoEditText, expiryEditText, grainIngoingDetailContainer);
    }
    // Reached only by break. batch_no_edit_text is tried first, so a layout lacking both EditTexts
    // reports batch_no_edit_text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

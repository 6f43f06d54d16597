/*
 * Holds typed references to the views of the fragment_grain_outgoing_endpoint layout: its
 * LinearLayout root and two EditText fields found beneath it. Both inflate overloads delegate to
 * bind, which looks up each id, throws a NullPointerException naming the first missing one, and
 * otherwise builds the instance.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentGrainOutgoingEndpointBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText amountEditText;

  /**
   * Same object as rootView: bind casts the root into both, because the child search never checks
   * the root's own id.
   */
  @NonNull
  public final LinearLayout container;

  @NonNull
  public final EditText endPointAmountEditText;

  private FragmentGrainOutgoingEndpointBinding(@NonNull LinearLayout rootView,
      @NonNull EditText amountEditText, @NonNull LinearLayout container,
      @NonNull EditText endPointAmountEditText) {
    this.rootView = rootView;
    this.amountEditText = amountEditText;
    this.container = container;
    this.endPointAmountEditText = endPointAmountEditText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGrainOutgoingEndpointBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGrainOutgoingEndpointBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, supplies layout params. Attaching happens separately below and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_grain_outgoing_endpoint, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGrainOutgoingEndpointBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.amount_edit_text;
      EditText amountEditText = ViewBindings.findChildViewById(rootView, id);
      if (amountEditText == null) {
        break missingId;
      }

      LinearLayout container = (LinearLayout) rootView;

      id = R.id.end_point_amount_edit_text;
      EditText endPointAmountEditText = ViewBindings.findChildViewById(rootView, id);
      if (endPointAmountEditText == null) {
        break missingId;
      }

      return new FragmentGrainOutgoingEndpointBinding((LinearLayout) rootView, amountEditText,
          container, endPointAmountEditText);
    }
    // Reached only by a break, so id holds the failed lookup. If both ids are absent,
    // amount_edit_text is the one reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

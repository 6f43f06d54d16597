/*
 * Binds a fragment_grain_silo_amount view tree to typed references for its LinearLayout root and
 * three child views. The root also serves as the container field. inflate builds the view tree and
 * hands it to bind, which looks up each child by id and throws as soon as one is missing.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentGrainSiloAmountBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TextView multiSiloTextView;

  @NonNull
  public final EditText siloAmountEditText;

  @NonNull
  public final TextView siloAmountTypeTextView;

  private FragmentGrainSiloAmountBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout container, @NonNull TextView multiSiloTextView,
      @NonNull EditText siloAmountEditText, @NonNull TextView siloAmountTypeTextView) {
    // bind passes the same object as both rootView and container.
    this.rootView = rootView;
    this.container = container;
    this.multiSiloTextView = multiSiloTextView;
    this.siloAmountEditText = siloAmountEditText;
    this.siloAmountTypeTextView = siloAmountTypeTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGrainSiloAmountBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is attached nowhere and gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGrainSiloAmountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Because attachToRoot is false, this returns the inflated root and not the parent; the parent
    // only supplies layout params.
    View root = inflater.inflate(R.layout.fragment_grain_silo_amount, parent, false);
    // A null parent combined with attachToParent set to true makes addView throw a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGrainSiloAmountBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The container is the root itself, so it needs no id lookup and cannot be reported missing;
      // the cast throws ClassCastException if the root is not a LinearLayout.
      LinearLayout container = (LinearLayout) rootView;

      // id is set before each lookup so that after a break it identifies the view that was not
      // found.
      id = R.id.multi_silo_text_view;
      TextView multiSiloTextView = ViewBindings.findChildViewById(rootView, id);
      if (multiSiloTextView == null) {
        break missingId;
      }

      id = R.id.silo_amount_edit_text;
      EditText siloAmountEditText = ViewBindings.findChildViewById(rootView, id);
      if (siloAmountEditText == null) {
        break missingId;
      }

      id = R.id.silo_amount_type_text_view;
      TextView siloAmountTypeTextView = ViewBindings.findChildViewById(rootView, id);
      if (siloAmountTypeTextView == null) {
        break missingId;
      }

      return new FragmentGrainSiloAmountBinding((LinearLayout) rootView, container,
          multiSiloTextView, siloAmountEditText, siloAmountTypeTextView);
    }
    // Reached only by a break; the numeric id is turned into its resource name for the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

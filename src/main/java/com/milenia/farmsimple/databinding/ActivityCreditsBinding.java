/*
 * Binds the credits layout, giving typed access to its two text views, and fails with an exception
 * naming the first missing id instead of returning an incomplete binding.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ActivityCreditsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Set only through bind, which throws before construction if either view is absent, so both
   * fields are non-null on any instance.
   */
  @NonNull
  public final TextView idIcons8Button;

  @NonNull
  public final TextView textView9;

  private ActivityCreditsBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView idIcons8Button, @NonNull TextView textView9) {
    this.rootView = rootView;
    this.idIcons8Button = idIcons8Button;
    this.textView9 = textView9;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCreditsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCreditsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and adds root to parent itself when asked; a true attachToParent with a
    // null parent makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.activity_credits, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCreditsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.id_icons8_button;
      TextView idIcons8Button = ViewBindings.findChildViewById(rootView, id);
      if (idIcons8Button == null) {
        break missingId;
      }

      id = R.id.textView9;
      TextView textView9 = ViewBindings.findChildViewById(rootView, id);
      if (textView9 == null) {
        break missingId;
      }

      // The cast to ConstraintLayout happens only after both lookups succeed, so a layout root of
      // another type fails here with ClassCastException.
      return new ActivityCreditsBinding((ConstraintLayout) rootView, idIcons8Button, textView9);
    }
    // If id_icons8_button is missing, textView9 is never looked up, and the message gives only the
    // resource name of id_icons8_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

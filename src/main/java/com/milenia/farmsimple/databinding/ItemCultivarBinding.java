/*
 * Binds the item_cultivar layout to typed fields. Either inflate overload builds the layout and
 * hands its root to bind, which looks up a checkbox, a text view and an image view by ID and stops
 * at the first one missing. The returned object keeps the root LinearLayout and those three views
 * for the life of the binding.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/** A view binding that represents one cultivar as an item. */
public final class ItemCultivarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /** A checkbox for selecting the cultivar. */
  @NonNull
  public final CheckBox cultivarCheckBox;

  /** The description of the cultivar. */
  @NonNull
  public final TextView cultivarDescriptionTextView;

  /** An image of the cultivar. */
  @NonNull
  public final ImageView cultivarImageView;

  /**
   * Private, so instances come only from bind, which has already checked that every view exists.
   */
  private ItemCultivarBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox cultivarCheckBox, @NonNull TextView cultivarDescriptionTextView,
      @NonNull ImageView cultivarImageView) {
    this.rootView = rootView;
    this.cultivarCheckBox = cultivarCheckBox;
    this.cultivarDescriptionTextView = cultivarDescriptionTextView;
    this.cultivarImageView = cultivarImageView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCultivarBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflater ignores the layout_ attributes on the XML root and the view
    // is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCultivarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with false so that its layout params are used without attaching yet.
    // Attaching separately lets bind receive the inflated root itself. If attachToParent is true,
    // parent must not be null, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.item_cultivar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCultivarBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view ID so a missing view can be reported by name.
    int id;
    // Each failed lookup breaks out of this labeled block to the error report below. Only the
    // success path returns from inside it.
    missingId: {
      id = R.id.cultivar_check_box;
      CheckBox cultivarCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (cultivarCheckBox == null) {
        break missingId;
      }

      id = R.id.cultivar_description_text_view;
      TextView cultivarDescriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (cultivarDescriptionTextView == null) {
        break missingId;
      }

      id = R.id.cultivar_image_view;
      ImageView cultivarImageView = ViewBindings.findChildViewById(rootView, id);
      if (cultivarImageView == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout, or it throws a
      // ClassCastException.
      return new ItemCultivarBinding((LinearLayout) rootView, cultivarCheckBox,
          cultivarDescriptionTextView, cultivarImageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

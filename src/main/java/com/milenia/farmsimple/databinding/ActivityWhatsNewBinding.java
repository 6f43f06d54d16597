/*
 * Binds the three views of the what's new layout, imageView, okButton and whatsNewForm, to final
 * fields under a ConstraintLayout root. The inflate methods create the tree from
 * R.layout.activity_whats_new and pass its root to bind, which finds each view by id and throws on
 * the first one absent, so an instance only exists with all three present.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ActivityWhatsNewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final Button okButton;

  @NonNull
  public final LinearLayout whatsNewForm;

  private ActivityWhatsNewBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView imageView,
      @NonNull Button okButton, @NonNull LinearLayout whatsNewForm) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.okButton = okButton;
    this.whatsNewForm = whatsNewForm;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWhatsNewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWhatsNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the call returns the layout root itself; parent, when
    // given, only shapes its layout params, and the optional addView attaches it afterwards.
    View root = inflater.inflate(R.layout.activity_whats_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWhatsNewBinding bind(@NonNull View rootView) {
    int id;
    // Checked in the order imageView, ok_button, whats_new_form; a break on any null carries the
    // current id to the throw below.
    missingId: {
      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.ok_button;
      Button okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      id = R.id.whats_new_form;
      LinearLayout whatsNewForm = ViewBindings.findChildViewById(rootView, id);
      if (whatsNewForm == null) {
        break missingId;
      }

      return new ActivityWhatsNewBinding((ConstraintLayout) rootView, imageView, okButton,
          whatsNewForm);
    }
    // Example: if ok_button is missing, id still holds R.id.ok_button, its resource name goes into
    // the message, and whats_new_form is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

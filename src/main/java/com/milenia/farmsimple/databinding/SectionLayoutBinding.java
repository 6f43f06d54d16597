/*
 * Binds the section_layout layout, whose only required child is the header_id TextView. inflate
 * creates the tree, and bind finds that child and wraps it with the LinearLayout root.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class SectionLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView headerId;

  private SectionLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView headerId) {
    this.rootView = rootView;
    this.headerId = headerId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SectionLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SectionLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here lets the view take layout params from parent without being added twice
    // when attachToParent adds it below.
    View root = inflater.inflate(R.layout.section_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SectionLayoutBinding bind(@NonNull View rootView) {
    // With a single child there is no labeled block: a failed lookup throws directly, naming
    // header_id's resource.
    TextView headerId = ViewBindings.findChildViewById(rootView, R.id.header_id);
    if (headerId == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.header_id)));
    }

    // A root that is not a LinearLayout fails here with ClassCastException.
    return new SectionLayoutBinding((LinearLayout) rootView, headerId);
  }
}

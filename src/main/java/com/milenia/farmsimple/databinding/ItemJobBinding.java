/*
 * Binds the item_job layout to typed fields. Either inflate overload builds the view tree and
 * hands its root to bind. bind looks up the five children by ID and stores them, with the
 * LinearLayout root, in a new instance. If any child is absent, bind throws an exception naming
 * the first ID it could not find, so callers never receive a partly filled binding.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ItemJobBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView content;

  @NonNull
  public final TextView dueDate;

  @NonNull
  public final TextView id;

  @NonNull
  public final ImageView priorityImageView;

  @NonNull
  public final ImageView statusImageView;

  private ItemJobBinding(@NonNull LinearLayout rootView, @NonNull TextView content,
      @NonNull TextView dueDate, @NonNull TextView id, @NonNull ImageView priorityImageView,
      @NonNull ImageView statusImageView) {
    this.rootView = rootView;
    this.content = content;
    this.dueDate = dueDate;
    this.id = id;
    this.priorityImageView = priorityImageView;
    this.statusImageView = statusImageView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemJobBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment, so the returned root is detached and the caller
    // adds getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemJobBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed even when attaching, because with attachToRoot true the inflater would
    // return the parent rather than this layout's root, and bind needs the root.
    View root = inflater.inflate(R.layout.item_job, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemJobBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, so after a break it names the first missing child;
    // with content found but dueDate absent, it holds R.id.dueDate.
    int id;
    missingId: {
      id = R.id.content;
      TextView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.dueDate;
      TextView dueDate = ViewBindings.findChildViewById(rootView, id);
      if (dueDate == null) {
        break missingId;
      }

      id = R.id.id;
      // Carries a trailing underscore because id already names the int being looked up.
      TextView id_ = ViewBindings.findChildViewById(rootView, id);
      if (id_ == null) {
        break missingId;
      }

      id = R.id.priorityImageView;
      ImageView priorityImageView = ViewBindings.findChildViewById(rootView, id);
      if (priorityImageView == null) {
        break missingId;
      }

      id = R.id.statusImageView;
      ImageView statusImageView = ViewBindings.findChildViewById(rootView, id);
      if (statusImageView == null) {
        break missingId;
      }

      // Reached only when all five lookups succeeded; the cast throws ClassCastException if the
      // view passed in is not a LinearLayout.
      return new ItemJobBinding((LinearLayout) rootView, content, dueDate, id_, priorityImageView,
          statusImageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

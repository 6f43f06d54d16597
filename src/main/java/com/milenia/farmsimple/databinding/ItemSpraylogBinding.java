/*
 * Binds the item_spraylog layout to typed fields: a LinearLayout row with a description, a due
 * date, a paddocks text and a status image. inflate creates the tree and bind looks up the four
 * children by ID, failing on the first that is absent. The dueDate and statusImageView IDs are
 * also used by ItemJobBinding, but each bind searches only the root it is given.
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

public final class ItemSpraylogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView dueDate;

  @NonNull
  public final TextView paddocks;

  @NonNull
  public final ImageView statusImageView;

  private ItemSpraylogBinding(@NonNull LinearLayout rootView, @NonNull TextView description,
      @NonNull TextView dueDate, @NonNull TextView paddocks, @NonNull ImageView statusImageView) {
    this.rootView = rootView;
    this.description = description;
    this.dueDate = dueDate;
    this.paddocks = paddocks;
    this.statusImageView = statusImageView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSpraylogBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the inflated root detached, with no parent to supply layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSpraylogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attaching during inflation keeps root as this layout's top view for bind.
    View root = inflater.inflate(R.layout.item_spraylog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSpraylogBinding bind(@NonNull View rootView) {
    // Set before each lookup, so once the block is left by a break it names the child that was not
    // found.
    int id;
    missingId: {
      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.dueDate;
      TextView dueDate = ViewBindings.findChildViewById(rootView, id);
      if (dueDate == null) {
        break missingId;
      }

      id = R.id.paddocks;
      TextView paddocks = ViewBindings.findChildViewById(rootView, id);
      if (paddocks == null) {
        break missingId;
      }

      // The last check; if only statusImageView is missing, description, dueDate and paddocks have
      // already been resolved.
      id = R.id.statusImageView;
      ImageView statusImageView = ViewBindings.findChildViewById(rootView, id);
      if (statusImageView == null) {
        break missingId;
      }

      // Built only after all four lookups succeed; the cast requires the root to be a
      // LinearLayout.
      return new ItemSpraylogBinding((LinearLayout) rootView, description, dueDate, paddocks,
          statusImageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the full resource name, such as one ending in id/paddocks, rather than
    // the raw int.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the client-switching screen's layout, whose root must be a LinearLayoutCompat and which
 * must contain the clients_list view. inflate builds the tree from the layout resource and passes
 * it to bind, which finds that view or throws with its resource name.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ActivitySwitchClientBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  /**
   * Final and set once from bind's lookup, so it is never null while the binding exists.
   */
  @NonNull
  public final RecyclerView clientsList;

  private ActivitySwitchClientBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull RecyclerView clientsList) {
    this.rootView = rootView;
    this.clientsList = clientsList;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySwitchClientBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The view is never attached by the inflater itself; addView adds it only when attachToParent is
   * true, which requires a non-null parent.
   */
  @NonNull
  public static ActivitySwitchClientBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_switch_client, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySwitchClientBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id still set.
    int id;
    // With only one lookup, any failure reports clients_list; a root that is not a
    // LinearLayoutCompat fails the cast with ClassCastException instead.
    missingId: {
      id = R.id.clients_list;
      RecyclerView clientsList = ViewBindings.findChildViewById(rootView, id);
      if (clientsList == null) {
        break missingId;
      }

      return new ActivitySwitchClientBinding((LinearLayoutCompat) rootView, clientsList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

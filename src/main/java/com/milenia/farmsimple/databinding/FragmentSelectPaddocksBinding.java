/*
 * Wraps the fragment_select_paddocks layout, whose only looked-up child is one sectioned
 * RecyclerView under a LinearLayout root. inflate creates the view tree and passes its root to
 * bind, which either returns the holder or throws when the list is absent.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentSelectPaddocksBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView paddocksSectionedList;

  private FragmentSelectPaddocksBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView paddocksSectionedList) {
    this.rootView = rootView;
    this.paddocksSectionedList = paddocksSectionedList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSelectPaddocksBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSelectPaddocksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_select_paddocks, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSelectPaddocksBinding bind(@NonNull View rootView) {
    // Holds the id under test so the code after the labeled block can name it. With a single
    // lookup, it can only be paddocks_sectioned_list.
    int id;
    missingId: {
      id = R.id.paddocks_sectioned_list;
      RecyclerView paddocksSectionedList = ViewBindings.findChildViewById(rootView, id);
      if (paddocksSectionedList == null) {
        break missingId;
      }

      // The root is cast only on success, so a wrong root type surfaces as ClassCastException, not
      // as a missing-view error.
      return new FragmentSelectPaddocksBinding((LinearLayout) rootView, paddocksSectionedList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

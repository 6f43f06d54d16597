/*
 * Binds the fragment_select_cultivar_variety layout to a holder exposing its header label and its
 * RecyclerView under a LinearLayout root. Callers either inflate the layout through inflate, which
 * then delegates to bind, or pass an existing root to bind directly. Both paths end in the same
 * two lookups and the same exception when a view is absent.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentSelectCultivarVarietyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView cultivarHeaderTextView;

  @NonNull
  public final RecyclerView cultivarVarietyList;

  private FragmentSelectCultivarVarietyBinding(@NonNull LinearLayout rootView,
      @NonNull TextView cultivarHeaderTextView, @NonNull RecyclerView cultivarVarietyList) {
    this.rootView = rootView;
    this.cultivarHeaderTextView = cultivarHeaderTextView;
    this.cultivarVarietyList = cultivarVarietyList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSelectCultivarVarietyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSelectCultivarVarietyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done by addView rather than by the inflater, so the returned root, not the
    // parent, is what bind inspects.
    View root = inflater.inflate(R.layout.fragment_select_cultivar_variety, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSelectCultivarVarietyBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.cultivar_header_text_view;
      // A view found under this id that is not a TextView fails the typed assignment with
      // ClassCastException rather than taking the missing-view path.
      TextView cultivarHeaderTextView = ViewBindings.findChildViewById(rootView, id);
      if (cultivarHeaderTextView == null) {
        break missingId;
      }

      id = R.id.cultivar_variety_list;
      RecyclerView cultivarVarietyList = ViewBindings.findChildViewById(rootView, id);
      if (cultivarVarietyList == null) {
        break missingId;
      }

      // Both lookups succeeded here. Only the root cast remains, and it throws ClassCastException
      // for a non-LinearLayout root.
      return new FragmentSelectCultivarVarietyBinding((LinearLayout) rootView,
          cultivarHeaderTextView, cultivarVarietyList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

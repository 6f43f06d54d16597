/*
 * Binds the grazing livestock layout, whose root is a NestedScrollView, to typed fields for a name
 * label and two edit fields. inflate inflates the layout, attaches it if asked, then hands the
 * root to bind. bind finds each child by id and builds the instance through the private
 * constructor; a missing child makes bind throw, naming that id.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentGrazingLivestockBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  /**
   * The same object as rootView: bind casts the root into this field instead of looking it up by
   * id.
   */
  @NonNull
  public final NestedScrollView grainIngoingDetailContainer;

  @NonNull
  public final TextView livestockNameTextView;

  @NonNull
  public final EditText livestockNumberEditText;

  @NonNull
  public final EditText livestockTypeEditText;

  private FragmentGrazingLivestockBinding(@NonNull NestedScrollView rootView,
      @NonNull NestedScrollView grainIngoingDetailContainer,
      @NonNull TextView livestockNameTextView, @NonNull EditText livestockNumberEditText,
      @NonNull EditText livestockTypeEditText) {
    this.rootView = rootView;
    this.grainIngoingDetailContainer = grainIngoingDetailContainer;
    this.livestockNameTextView = livestockNameTextView;
    this.livestockNumberEditText = livestockNumberEditText;
    this.livestockTypeEditText = livestockTypeEditText;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGrazingLivestockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGrazingLivestockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and calling addView afterwards keeps the returned view as the layout root
    // rather than the parent. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_grazing_livestock, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGrazingLivestockBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error.
    int id;
    missingId: {
      // Cast before any lookup, while id is still unassigned, so a root of another class fails
      // here with ClassCastException rather than with the missing-view exception.
      NestedScrollView grainIngoingDetailContainer = (NestedScrollView) rootView;

      id = R.id.livestock_name_text_view;
      TextView livestockNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (livestockNameTextView == null) {
        break missingId;
      }

      id = R.id.livestock_number_edit_text;
      EditText livestockNumberEditText = ViewBindings.findChildViewById(rootView, id);
      if (livestockNumberEditText == null) {
        break missingId;
      }

      id = R.id.livestock_type_edit_text;
      EditText livestockTypeEditText = ViewBindings.findChildViewById(rootView, id);
      if (livestockTypeEditText == null) {
        break missingId;
      }

      return new FragmentGrazingLivestockBinding((NestedScrollView) rootView,
          grainIngoingDetailContainer, livestockNameTextView, livestockNumberEditText,
          livestockTypeEditText);
    }
    // id holds the first of the three ids whose lookup returned null, checked in the order name,
    // number, type. For example, if both edit fields are missing, the message names
    // livestock_number_edit_text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds a layout whose ScrollView root contains two EditText fields, one for a composition and one
 * for a name. Both inflate paths end in bind, which finds the two fields by id in a fixed order.
 * It builds the instance only when both exist; otherwise it throws an exception naming the first
 * id it could not find.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentNutrientBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText compositionEditText;

  @NonNull
  public final EditText nameEditText;

  private FragmentNutrientBinding(@NonNull ScrollView rootView,
      @NonNull EditText compositionEditText, @NonNull EditText nameEditText) {
    this.rootView = rootView;
    this.compositionEditText = compositionEditText;
    this.nameEditText = nameEditText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNutrientBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNutrientBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the parent only provides layout params. Attaching happens below and
    // then requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_nutrient, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNutrientBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // If the composition field is found but the name field is not, id has already moved to
    // R.id.name_edit_text, so that name appears in the message.
    missingId: {
      id = R.id.composition_edit_text;
      EditText compositionEditText = ViewBindings.findChildViewById(rootView, id);
      if (compositionEditText == null) {
        break missingId;
      }

      id = R.id.name_edit_text;
      EditText nameEditText = ViewBindings.findChildViewById(rootView, id);
      if (nameEditText == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ScrollView.
      return new FragmentNutrientBinding((ScrollView) rootView, compositionEditText, nameEditText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

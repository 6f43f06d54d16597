/*
 * Binds the grower registration detail layout, a ScrollView root holding code and name edit fields
 * with their title labels and a default switch. Both inflate overloads reach bind, which looks up
 * the five children by id in field order. When all are present, bind builds the instance through
 * the private constructor, and the fields are fixed from then on. A missing child ends the
 * lookups, and bind throws naming that child's id.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentGrowerRegistrationDetailBinding implements ViewBinding {
  /**
   * Returned by getRoot. The ScrollView type comes from the cast in bind, which throws
   * ClassCastException for a root of any other class after all five lookups succeed.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText codeEditText;

  @NonNull
  public final TextView codeTitleText;

  @NonNull
  public final SwitchCompat defaultSwitch;

  @NonNull
  public final EditText nameEditText;

  @NonNull
  public final TextView nameTitleText;

  private FragmentGrowerRegistrationDetailBinding(@NonNull ScrollView rootView,
      @NonNull EditText codeEditText, @NonNull TextView codeTitleText,
      @NonNull SwitchCompat defaultSwitch, @NonNull EditText nameEditText,
      @NonNull TextView nameTitleText) {
    this.rootView = rootView;
    this.codeEditText = codeEditText;
    this.codeTitleText = codeTitleText;
    this.defaultSwitch = defaultSwitch;
    this.nameEditText = nameEditText;
    this.nameTitleText = nameTitleText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGrowerRegistrationDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGrowerRegistrationDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attaching during inflation keeps the returned view as the layout root. parent is then
    // used for addView and must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_grower_registration_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGrowerRegistrationDetailBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error.
    int id;
    missingId: {
      id = R.id.code_edit_text;
      EditText codeEditText = ViewBindings.findChildViewById(rootView, id);
      if (codeEditText == null) {
        break missingId;
      }

      id = R.id.code_title_text;
      TextView codeTitleText = ViewBindings.findChildViewById(rootView, id);
      if (codeTitleText == null) {
        break missingId;
      }

      id = R.id.default_switch;
      // Because the target type is SwitchCompat, a view with this id but of another class fails
      // with ClassCastException instead of the missing-view exception.
      SwitchCompat defaultSwitch = ViewBindings.findChildViewById(rootView, id);
      if (defaultSwitch == null) {
        break missingId;
      }

      id = R.id.name_edit_text;
      EditText nameEditText = ViewBindings.findChildViewById(rootView, id);
      if (nameEditText == null) {
        break missingId;
      }

      id = R.id.name_title_text;
      TextView nameTitleText = ViewBindings.findChildViewById(rootView, id);
      if (nameTitleText == null) {
        break missingId;
      }

      return new FragmentGrowerRegistrationDetailBinding((ScrollView) rootView, codeEditText,
          codeTitleText, defaultSwitch, nameEditText, nameTitleText);
    }
    // For example, if default_switch and name_title_text are missing, id holds default_switch when
    // the break happens, and that is the only name reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Typed access to the checklist template item layout's description edit text and input type text
 * view under a ScrollView root. Both inflate methods end in bind. bind finds the two children by
 * id and throws a NullPointerException naming the first one absent.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentChecklistTemplateItemBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText descriptionEditText;

  @NonNull
  public final TextView inputTypeTextView;

  private FragmentChecklistTemplateItemBinding(@NonNull ScrollView rootView,
      @NonNull EditText descriptionEditText, @NonNull TextView inputTypeTextView) {
    this.rootView = rootView;
    this.descriptionEditText = descriptionEditText;
    this.inputTypeTextView = inputTypeTextView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChecklistTemplateItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, so the root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChecklistTemplateItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used for layout params; the root is attached by addView only when attachToParent
    // is true, and then parent must be non-null.
    View root = inflater.inflate(R.layout.fragment_checklist_template_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChecklistTemplateItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // id is updated before each lookup so a break leaves it on the missing view. If the
    // description edit text is absent, the input type view is never checked.
    missingId: {
      id = R.id.description_edit_text;
      EditText descriptionEditText = ViewBindings.findChildViewById(rootView, id);
      if (descriptionEditText == null) {
        break missingId;
      }

      id = R.id.input_type_text_view;
      TextView inputTypeTextView = ViewBindings.findChildViewById(rootView, id);
      if (inputTypeTextView == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a ScrollView.
      return new FragmentChecklistTemplateItemBinding((ScrollView) rootView, descriptionEditText,
          inputTypeTextView);
    }
    // Gives the exception the resource name of the missing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to the four EditText fields of the work type detail layout, for category,
 * code, name and notes, under a ConstraintLayout root. inflate builds the tree from
 * R.layout.activity_work_type_detail and passes it to bind, which can also be used on an existing
 * view. bind looks up the four ids in turn and returns an instance only when all are found.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ActivityWorkTypeDetailBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText categoryEditText;

  @NonNull
  public final EditText codeEditText;

  @NonNull
  public final EditText nameEditText;

  @NonNull
  public final EditText notesEditText;

  private ActivityWorkTypeDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText categoryEditText, @NonNull EditText codeEditText,
      @NonNull EditText nameEditText, @NonNull EditText notesEditText) {
    this.rootView = rootView;
    this.categoryEditText = categoryEditText;
    this.codeEditText = codeEditText;
    this.nameEditText = nameEditText;
    this.notesEditText = notesEditText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWorkTypeDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWorkTypeDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so root is the layout's own root view; addView runs only when
    // attachToParent is true, and it throws NullPointerException if parent is null in that case.
    View root = inflater.inflate(R.layout.activity_work_type_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWorkTypeDetailBinding bind(@NonNull View rootView) {
    int id;
    // Each null lookup breaks out with id still set to the view being searched for, so the first
    // missing one of the four decides the message.
    missingId: {
      id = R.id.category_edit_text;
      EditText categoryEditText = ViewBindings.findChildViewById(rootView, id);
      if (categoryEditText == null) {
        break missingId;
      }

      id = R.id.code_edit_text;
      EditText codeEditText = ViewBindings.findChildViewById(rootView, id);
      if (codeEditText == null) {
        break missingId;
      }

      id = R.id.name_edit_text;
      EditText nameEditText = ViewBindings.findChildViewById(rootView, id);
      if (nameEditText == null) {
        break missingId;
      }

      id = R.id.notes_edit_text;
      EditText notesEditText = ViewBindings.findChildViewById(rootView, id);
      if (notesEditText == null) {
        break missingId;
      }

      // Reached only after all four lookups returned non-null; the cast throws ClassCastException
      // if the root is not a ConstraintLayout.
      return new ActivityWorkTypeDetailBinding((ConstraintLayout) rootView, categoryEditText,
          codeEditText, nameEditText, notesEditText);
    }
    // For a layout without code_edit_text, this yields the resource name of that id, and
    // name_edit_text and notes_edit_text go unchecked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

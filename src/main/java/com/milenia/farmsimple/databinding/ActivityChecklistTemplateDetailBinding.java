/*
 * Binds the activity_checklist_template_detail layout: inflate creates the tree without attaching
 * it, adds it to parent if asked, then passes it to bind. bind finds seven child views by id in
 * field order and wraps them with the ConstraintLayout root. The first id that finds nothing ends
 * the lookups with a NullPointerException naming that id, so every field of a built binding is
 * non-null. Each id must resolve to a view of its field's type or a subclass of it.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ActivityChecklistTemplateDetailBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView addChecklistItem;

  @NonNull
  public final RecyclerView checklistTemplateItemsList;

  @NonNull
  public final LinearLayout checklistTemplateItemsView;

  @NonNull
  public final TextView defaultForTypeTextView;

  /**
   * bind assigns the view found under R.id.linearLayout to a ScrollView local, so that view must
   * be a ScrollView or a subclass; otherwise the assignment throws ClassCastException before the
   * null check is reached.
   */
  @NonNull
  public final ScrollView linearLayout;

  @NonNull
  public final EditText nameEditText;

  @NonNull
  public final TextView noChecklistItemsTextView;

  private ActivityChecklistTemplateDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView addChecklistItem, @NonNull RecyclerView checklistTemplateItemsList,
      @NonNull LinearLayout checklistTemplateItemsView, @NonNull TextView defaultForTypeTextView,
      @NonNull ScrollView linearLayout, @NonNull EditText nameEditText,
      @NonNull TextView noChecklistItemsTextView) {
    this.rootView = rootView;
    this.addChecklistItem = addChecklistItem;
    this.checklistTemplateItemsList = checklistTemplateItemsList;
    this.checklistTemplateItemsView = checklistTemplateItemsView;
    this.defaultForTypeTextView = defaultForTypeTextView;
    this.linearLayout = linearLayout;
    this.nameEditText = nameEditText;
    this.noChecklistItemsTextView = noChecklistItemsTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChecklistTemplateDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChecklistTemplateDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // As in the other inflate helpers, the layout root rather than parent is returned and bound,
    // and attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_checklist_template_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChecklistTemplateDetailBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // If both addChecklistItem and no_checklist_items_text_view are missing, only
      // addChecklistItem is reported, because its lookup runs first and breaks before id is
      // changed again.
      id = R.id.addChecklistItem;
      TextView addChecklistItem = ViewBindings.findChildViewById(rootView, id);
      if (addChecklistItem == null) {
        break missingId;
      }

      id = R.id.checklist_template_items_list;
      RecyclerView checklistTemplateItemsList = ViewBindings.findChildViewById(rootView, id);
      if (checklistTemplateItemsList == null) {
        break missingId;
      }

      id = R.id.checklist_template_items_view;
      LinearLayout checklistTemplateItemsView = ViewBindings.findChildViewById(rootView, id);
      if (checklistTemplateItemsView == null) {
        break missingId;
      }

      id = R.id.default_for_type_text_view;
      TextView defaultForTypeTextView = ViewBindings.findChildViewById(rootView, id);
      if (defaultForTypeTextView == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      ScrollView linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.name_edit_text;
      EditText nameEditText = ViewBindings.findChildViewById(rootView, id);
      if (nameEditText == null) {
        break missingId;
      }

      id = R.id.no_checklist_items_text_view;
      TextView noChecklistItemsTextView = ViewBindings.findChildViewById(rootView, id);
      if (noChecklistItemsTextView == null) {
        break missingId;
      }

      // Three of these arguments are TextViews (addChecklistItem, defaultForTypeTextView,
      // noChecklistItemsTextView), so swapping any two would still compile but bind the wrong
      // views to those fields.
      return new ActivityChecklistTemplateDetailBinding((ConstraintLayout) rootView,
          addChecklistItem, checklistTemplateItemsList, checklistTemplateItemsView,
          defaultForTypeTextView, linearLayout, nameEditText, noChecklistItemsTextView);
    }
    // For example, the message ends in "com.milenia.farmsimple:id/name_edit_text" when only the
    // name field is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the induction template detail layout to seven views beneath a ConstraintLayout root: two
 * TextViews, a SwitchCompat, a RecyclerView, a LinearLayout, a ScrollView and an EditText. The
 * inflate overloads only inflate the layout, optionally attach it, and call bind. bind looks up
 * each id in field order and passes all seven views to the private constructor. If an id is
 * absent, it stops there and throws, naming that id.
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
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ActivityInductionTemplateDetailBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView addInductionItem;

  @NonNull
  public final SwitchCompat attachFilesEditSwitch;

  @NonNull
  public final RecyclerView inductionTemplateItemsList;

  @NonNull
  public final LinearLayout inductionTemplateItemsView;

  /**
   * Typed as a ScrollView to match the id R.id.linearLayout. A view of another class under that id
   * makes the assignment in bind throw a ClassCastException.
   */
  @NonNull
  public final ScrollView linearLayout;

  @NonNull
  public final EditText nameEditText;

  @NonNull
  public final TextView noInductionItemsTextView;

  /**
   * Private; bind is the only caller, and it passes only views it has confirmed are non-null.
   */
  private ActivityInductionTemplateDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView addInductionItem, @NonNull SwitchCompat attachFilesEditSwitch,
      @NonNull RecyclerView inductionTemplateItemsList,
      @NonNull LinearLayout inductionTemplateItemsView, @NonNull ScrollView linearLayout,
      @NonNull EditText nameEditText, @NonNull TextView noInductionItemsTextView) {
    this.rootView = rootView;
    this.addInductionItem = addInductionItem;
    this.attachFilesEditSwitch = attachFilesEditSwitch;
    this.inductionTemplateItemsList = inductionTemplateItemsList;
    this.inductionTemplateItemsView = inductionTemplateItemsView;
    this.linearLayout = linearLayout;
    this.nameEditText = nameEditText;
    this.noInductionItemsTextView = noInductionItemsTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInductionTemplateDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, so the root is returned standalone.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInductionTemplateDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the layout root, not the parent, is what bind receives. The parent is
    // passed only so the root gets matching layout params.
    View root = inflater.inflate(R.layout.activity_induction_template_detail, parent, false);
    // Requires a non-null parent when true; addView on null throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInductionTemplateDetailBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it for the error.
    int id;
    missingId: {
      // The search covers only rootView's descendants, and the found view is cast to the declared
      // type.
      id = R.id.addInductionItem;
      TextView addInductionItem = ViewBindings.findChildViewById(rootView, id);
      if (addInductionItem == null) {
        break missingId;
      }

      // If addInductionItem is found but this switch is not, id holds
      // R.id.attach_files_edit_switch when the break jumps out.
      id = R.id.attach_files_edit_switch;
      SwitchCompat attachFilesEditSwitch = ViewBindings.findChildViewById(rootView, id);
      if (attachFilesEditSwitch == null) {
        break missingId;
      }

      id = R.id.induction_template_items_list;
      RecyclerView inductionTemplateItemsList = ViewBindings.findChildViewById(rootView, id);
      if (inductionTemplateItemsList == null) {
        break missingId;
      }

      id = R.id.induction_template_items_view;
      LinearLayout inductionTemplateItemsView = ViewBindings.findChildViewById(rootView, id);
      if (inductionTemplateItemsView == null) {
        break missingId;
      }

      // This id is looked up as a ScrollView.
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

      id = R.id.no_induction_items_text_view;
      TextView noInductionItemsTextView = ViewBindings.findChildViewById(rootView, id);
      if (noInductionItemsTextView == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded. The cast requires a ConstraintLayout root.
      return new ActivityInductionTemplateDetailBinding((ConstraintLayout) rootView,
          addInductionItem, attachFilesEditSwitch, inductionTemplateItemsList,
          inductionTemplateItemsView, linearLayout, nameEditText, noInductionItemsTextView);
    }
    // Only a break leads here, since the block ends in a return. getResourceName expands the id
    // into its package-qualified name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

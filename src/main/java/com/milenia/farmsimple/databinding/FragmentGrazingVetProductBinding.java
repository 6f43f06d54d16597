/*
 * Binds the vet product layout, rooted in a NestedScrollView, to typed fields for an add label, a
 * batch and expiry list, a name label and three edit fields. Both inflate overloads end in bind,
 * which looks up each child by id in field order and passes them to the private constructor. An
 * instance therefore exists only when every required view was found. A lookup that finds nothing
 * stops the sequence, and bind throws with that view's resource name.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentGrazingVetProductBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final EditText activesEditText;

  @NonNull
  public final TextView add;

  @NonNull
  public final RecyclerView batchNoAndExpiryList;

  /**
   * Refers to the root itself, assigned in bind from rootView rather than found by id.
   */
  @NonNull
  public final NestedScrollView grainIngoingDetailContainer;

  @NonNull
  public final TextView nameTextView;

  @NonNull
  public final EditText rateEditText;

  @NonNull
  public final EditText withholdingEditText;

  private FragmentGrazingVetProductBinding(@NonNull NestedScrollView rootView,
      @NonNull EditText activesEditText, @NonNull TextView add,
      @NonNull RecyclerView batchNoAndExpiryList,
      @NonNull NestedScrollView grainIngoingDetailContainer, @NonNull TextView nameTextView,
      @NonNull EditText rateEditText, @NonNull EditText withholdingEditText) {
    this.rootView = rootView;
    this.activesEditText = activesEditText;
    this.add = add;
    this.batchNoAndExpiryList = batchNoAndExpiryList;
    this.grainIngoingDetailContainer = grainIngoingDetailContainer;
    this.nameTextView = nameTextView;
    this.rateEditText = rateEditText;
    this.withholdingEditText = withholdingEditText;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGrazingVetProductBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is supplied, so the root is neither attached nor given layout parameters from one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGrazingVetProductBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so it returns the layout root. When attaching is
    // requested, it is done by addView on parent, which must then be non-null.
    View root = inflater.inflate(R.layout.fragment_grazing_vet_product, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGrazingVetProductBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error.
    int id;
    missingId: {
      id = R.id.actives_edit_text;
      EditText activesEditText = ViewBindings.findChildViewById(rootView, id);
      if (activesEditText == null) {
        break missingId;
      }

      id = R.id.add;
      // Assigning the lookup result to a TextView adds a cast, so a view with this id but an
      // unrelated class fails with ClassCastException.
      TextView add = ViewBindings.findChildViewById(rootView, id);
      if (add == null) {
        break missingId;
      }

      id = R.id.batch_no_and_expiry_list;
      RecyclerView batchNoAndExpiryList = ViewBindings.findChildViewById(rootView, id);
      if (batchNoAndExpiryList == null) {
        break missingId;
      }

      // Does not change id, so a later failure still reports the id of the lookup that failed, not
      // this cast.
      NestedScrollView grainIngoingDetailContainer = (NestedScrollView) rootView;

      id = R.id.name_text_view;
      TextView nameTextView = ViewBindings.findChildViewById(rootView, id);
      if (nameTextView == null) {
        break missingId;
      }

      id = R.id.rate_edit_text;
      EditText rateEditText = ViewBindings.findChildViewById(rootView, id);
      if (rateEditText == null) {
        break missingId;
      }

      id = R.id.withholding_edit_text;
      EditText withholdingEditText = ViewBindings.findChildViewById(rootView, id);
      if (withholdingEditText == null) {
        break missingId;
      }

      return new FragmentGrazingVetProductBinding((NestedScrollView) rootView, activesEditText, add,
          batchNoAndExpiryList, grainIngoingDetailContainer, nameTextView, rateEditText,
          withholdingEditText);
    }
    // id is the value set just before the failed lookup. For example, if rate_edit_text and
    // withholding_edit_text are both absent, the break happens at rate_edit_text and only that
    // name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

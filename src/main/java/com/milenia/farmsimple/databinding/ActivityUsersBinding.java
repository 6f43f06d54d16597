/*
 * Binds the R.layout.activity_users layout: inflate builds the tree and passes its root to bind.
 * bind resolves five child ids and returns them as non-null fields alongside the CoordinatorLayout
 * root. If any id is absent, bind throws with the name of the first one missing, so no instance is
 * ever created with a gap.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ActivityUsersBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final RecyclerView contractorsList;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final TextView noContractorsTextView;

  @NonNull
  public final TextView textView10;

  @NonNull
  public final RecyclerView usersList;

  /**
   * Two RecyclerView parameters and two TextView parameters are positional. Swapping either pair
   * in bind's call would compile, but each field would then hold the other view.
   */
  private ActivityUsersBinding(@NonNull CoordinatorLayout rootView,
      @NonNull RecyclerView contractorsList, @NonNull FloatingActionButton fab,
      @NonNull TextView noContractorsTextView, @NonNull TextView textView10,
      @NonNull RecyclerView usersList) {
    this.rootView = rootView;
    this.contractorsList = contractorsList;
    this.fab = fab;
    this.noContractorsTextView = noContractorsTextView;
    this.textView10 = textView10;
    this.usersList = usersList;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUsersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attach set to false so bind gets the layout's root and not the parent. The later
   * addView call means attachToParent set to true requires a non-null parent.
   */
  @NonNull
  public static ActivityUsersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_users, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUsersBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first missing one leaves the block
    // with its id so the error can name it.
    int id;
    missingId: {
      // Lookup order decides which id is reported when several are missing. For example, with both
      // fab and usersList absent, id stops at R.id.fab and the message names fab.
      id = R.id.contractorsList;
      RecyclerView contractorsList = ViewBindings.findChildViewById(rootView, id);
      if (contractorsList == null) {
        break missingId;
      }

      id = R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.no_contractors_text_view;
      TextView noContractorsTextView = ViewBindings.findChildViewById(rootView, id);
      if (noContractorsTextView == null) {
        break missingId;
      }

      id = R.id.textView10;
      TextView textView10 = ViewBindings.findChildViewById(rootView, id);
      if (textView10 == null) {
        break missingId;
      }

      id = R.id.usersList;
      RecyclerView usersList = ViewBindings.findChildViewById(rootView, id);
      if (usersList == null) {
        break missingId;
      }

      // The cast runs only after all five lookups pass. A root that is not a CoordinatorLayout
      // fails here with ClassCastException.
      return new ActivityUsersBinding((CoordinatorLayout) rootView, contractorsList, fab,
          noContractorsTextView, textView10, usersList);
    }
    // getResourceName converts the failed id into its full resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/**
 * A view binding class for the layout file fragment_edit_selected_operator.xml. This class
 * has references to views defined in the layout.
 */
public final class FragmentEditSelectedOperatorBinding implements ViewBinding {
  /**
   * Layout root, exposed only through getRoot(). bind casts the given view to ConstraintLayout, so
   * a layout whose root has another class fails there.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView operatorSelectionList;

  @NonNull
  public final Spinner operatorTypeSpinner;

  /**
   * Private, so only bind creates instances, and every view passed in has already passed its null
   * check.
   */
  private FragmentEditSelectedOperatorBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView operatorSelectionList, @NonNull Spinner operatorTypeSpinner) {
    this.rootView = rootView;
    this.operatorSelectionList = operatorSelectionList;
    this.operatorTypeSpinner = operatorTypeSpinner;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflate a new instance of this DataBinding class, using the given LayoutInflater.
   *
   * @param inflater LayoutInflater to use for inflation
   */
  @NonNull
  public static FragmentEditSelectedOperatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflate a new instance of this DataBinding class. For fragments, ListFragment, or
   * RecyclerView adapters, set attachToRoot to false. For non-RecyclerView item layouts, set parent
   * to null and attachToRoot to false.
   *
   * @param inflater LayoutInflater to use for inflation
   * @param parent View to link to the DataBinding as its parent
   * @param attachToRoot if true, parent is to be the parent of this DataBinding
   */
  @NonNull
  public static FragmentEditSelectedOperatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToRoot) {
    // The inflater is told not to attach, because attaching would make it return the parent
    // instead of the layout root. Parent is still passed so the root gets layout params that fit
    // it. A true attachToRoot needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_edit_selected_operator, parent, false);
    if (attachToRoot) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Bind views of this DataBinding class. This is mostly used if the View is already inflated. You
   * probably want {@link #inflate(LayoutInflater)} instead.
   *
   * @param rootView Already inflated view
   */
  @NonNull
  public static FragmentEditSelectedOperatorBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id set for the error below.
    int id;
    missingId: {
      id = R.id.operator_selection_list;
      RecyclerView operatorSelectionList = ViewBindings.findChildViewById(rootView, id);
      if (operatorSelectionList == null) {
        break missingId;
      }

      id = R.id.operator_type_spinner;
      Spinner operatorTypeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (operatorTypeSpinner == null) {
        break missingId;
      }

      // Reached only when every lookup found its view. A root that is not a ConstraintLayout
      // throws ClassCastException here.
      return new FragmentEditSelectedOperatorBinding((ConstraintLayout) rootView,
          operatorSelectionList, operatorTypeSpinner);
    }
    // Lookups run in field order, so the message names only the first missing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

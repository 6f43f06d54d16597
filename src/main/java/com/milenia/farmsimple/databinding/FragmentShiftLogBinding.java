/*
 * Holds typed references to the views of the shift log layout, whose root is a ScrollView. An
 * instance comes either from inflate, which builds R.layout.fragment_shift_log and hands the new
 * root to bind, or from bind called on a view tree that already exists. bind looks up twelve child
 * IDs in a fixed order and throws a NullPointerException naming the first one it cannot find. Once
 * constructed, every public field is set and none is null.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentShiftLogBinding implements ViewBinding {
  /**
   * The inflated layout root, kept private and exposed only through getRoot with its concrete
   * ScrollView type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView addShiftPaddock;

  @NonNull
  public final EditText editTextNotes;

  @NonNull
  public final TextView equipmentNameTextView;

  @NonNull
  public final TextView operatorNameTextView;

  @NonNull
  public final TextView paddockAreaTextView;

  @NonNull
  public final TextView paddockNameTextView;

  @NonNull
  public final TextView paddockTotalTextView;

  @NonNull
  public final RecyclerView shiftPaddockList;

  @NonNull
  public final TextView textViewFinish;

  @NonNull
  public final TextView textViewFinishTime;

  @NonNull
  public final TextView textViewStart;

  @NonNull
  public final TextView textViewStartTime;

  /**
   * Private, so instances come only from bind, which has already checked every argument; the
   * constructor itself checks nothing.
   */
  private FragmentShiftLogBinding(@NonNull ScrollView rootView, @NonNull TextView addShiftPaddock,
      @NonNull EditText editTextNotes, @NonNull TextView equipmentNameTextView,
      @NonNull TextView operatorNameTextView, @NonNull TextView paddockAreaTextView,
      @NonNull TextView paddockNameTextView, @NonNull TextView paddockTotalTextView,
      @NonNull RecyclerView shiftPaddockList, @NonNull TextView textViewFinish,
      @NonNull TextView textViewFinishTime, @NonNull TextView textViewStart,
      @NonNull TextView textViewStartTime) {
    this.rootView = rootView;
    this.addShiftPaddock = addShiftPaddock;
    this.editTextNotes = editTextNotes;
    this.equipmentNameTextView = equipmentNameTextView;
    this.operatorNameTextView = operatorNameTextView;
    this.paddockAreaTextView = paddockAreaTextView;
    this.paddockNameTextView = paddockNameTextView;
    this.paddockTotalTextView = paddockTotalTextView;
    this.shiftPaddockList = shiftPaddockList;
    this.textViewFinish = textViewFinish;
    this.textViewFinishTime = textViewFinishTime;
    this.textViewStart = textViewStart;
    this.textViewStartTime = textViewStartTime;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container and is not
   * attached; placing getRoot() in a view tree is left to the caller.
   */
  @NonNull
  public static FragmentShiftLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentShiftLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and the parent is passed only so the root's
    // layout parameters are built for it. Attaching happens in the next step instead, which keeps
    // the returned root the inflated ScrollView rather than the parent the inflater would
    // otherwise return.
    View root = inflater.inflate(R.layout.fragment_shift_log, parent, false);
    // With attachToParent true and a null parent, this throws a NullPointerException, so a parent
    // is required whenever attaching is asked for.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentShiftLogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its ID in id before searching, so a break out of this labelled block
    // leaves id holding exactly the first missing view. For example, if addShiftPaddock and
    // editTextNotes are found but equipment_name_text_view is not, the block breaks with id equal
    // to R.id.equipment_name_text_view, and no later view is searched.
    missingId: {
      id = R.id.addShiftPaddock;
      TextView addShiftPaddock = ViewBindings.findChildViewById(rootView, id);
      if (addShiftPaddock == null) {
        break missingId;
      }

      id = R.id.editTextNotes;
      EditText editTextNotes = ViewBindings.findChildViewById(rootView, id);
      if (editTextNotes == null) {
        break missingId;
      }

      id = R.id.equipment_name_text_view;
      TextView equipmentNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (equipmentNameTextView == null) {
        break missingId;
      }

      id = R.id.operator_name_text_view;
      TextView operatorNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (operatorNameTextView == null) {
        break missingId;
      }

      id = R.id.paddock_area_text_view;
      TextView paddockAreaTextView = ViewBindings.findChildViewById(rootView, id);
      if (paddockAreaTextView == null) {
        break missingId;
      }

      id = R.id.paddock_name_text_view;
      TextView paddockNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (paddockNameTextView == null) {
        break missingId;
      }

      id = R.id.paddock_total_text_view;
      TextView paddockTotalTextView = ViewBindings.findChildViewById(rootView, id);
      if (paddockTotalTextView == null) {
        break missingId;
      }

      id = R.id.shiftPaddockList;
      RecyclerView shiftPaddockList = ViewBindings.findChildViewById(rootView, id);
      if (shiftPaddockList == null) {
        break missingId;
      }

      id = R.id.textViewFinish;
      TextView textViewFinish = ViewBindings.findChildViewById(rootView, id);
      if (textViewFinish == null) {
        break missingId;
      }

      id = R.id.textViewFinishTime;
      TextView textViewFinishTime = ViewBindings.findChildViewById(rootView, id);
      if (textViewFinishTime == null) {
        break missingId;
      }

      id = R.id.textViewStart;
      TextView textViewStart = ViewBindings.findChildViewById(rootView, id);
      if (textViewStart == null) {
        break missingId;
      }

      id = R.id.textViewStartTime;
      TextView textViewStartTime = ViewBindings.findChildViewById(rootView, id);
      if (textViewStartTime == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ScrollView; a root of another type fails here with a
      // ClassCastException, after all lookups have succeeded.
      return new FragmentShiftLogBinding((ScrollView) rootView, addShiftPaddock, editTextNotes,
          equipmentNameTextView, operatorNameTextView, paddockAreaTextView, paddockNameTextView,
          paddockTotalTextView, shiftPaddockList, textViewFinish, textViewFinishTime, textViewStart,
          textViewStartTime);
    }
    // Reached only through a break; getResourceName turns the numeric ID into its readable
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

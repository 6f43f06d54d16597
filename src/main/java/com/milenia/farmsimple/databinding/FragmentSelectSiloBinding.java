/*
 * Binds the fragment_select_silo layout, which holds a sectioned list of silos together with
 * several TextViews and LinearLayouts named for ticket subtype switching, a cultivar label and a
 * no-selection message. inflate produces the view tree, and bind resolves eleven children by id in
 * a fixed order, throwing on the first one absent. The holder only stores references: nothing here
 * changes visibility, text or listeners, so which views show at any time is up to the code that
 * uses it.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentSelectSiloBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Five fields named as subtype switchers are plain TextViews here. The holder adds no listeners
   * or selection state, so both must come from whoever uses it.
   */
  @NonNull
  public final TextView fromPaddockTicketSubtypeSwitcher;

  @NonNull
  public final LinearLayout ingoingSiloSubTypeSelection;

  @NonNull
  public final TextView multiSiloIngoingTicketSubtypeSwitcher;

  @NonNull
  public final TextView multiSiloTicketSubtypeSwitcher;

  @NonNull
  public final TextView noSelectMessageLabel;

  @NonNull
  public final TextView normalIngoingTicketSubtypeSwitcher;

  @NonNull
  public final LinearLayout normalTicketSiloSelectionLayout;

  @NonNull
  public final TextView normalTicketSubtypeSwitcher;

  @NonNull
  public final TextView siloCultivarTextView;

  @NonNull
  public final LinearLayout siloSubTypeSelection;

  @NonNull
  public final RecyclerView silosSectionedList;

  /**
   * Stores the root and eleven child references without checking them. Within this class, bind is
   * its only caller, and it passes only views it has found.
   */
  private FragmentSelectSiloBinding(@NonNull LinearLayout rootView,
      @NonNull TextView fromPaddockTicketSubtypeSwitcher,
      @NonNull LinearLayout ingoingSiloSubTypeSelection,
      @NonNull TextView multiSiloIngoingTicketSubtypeSwitcher,
      @NonNull TextView multiSiloTicketSubtypeSwitcher, @NonNull TextView noSelectMessageLabel,
      @NonNull TextView normalIngoingTicketSubtypeSwitcher,
      @NonNull LinearLayout normalTicketSiloSelectionLayout,
      @NonNull TextView normalTicketSubtypeSwitcher, @NonNull TextView siloCultivarTextView,
      @NonNull LinearLayout siloSubTypeSelection, @NonNull RecyclerView silosSectionedList) {
    this.rootView = rootView;
    this.fromPaddockTicketSubtypeSwitcher = fromPaddockTicketSubtypeSwitcher;
    this.ingoingSiloSubTypeSelection = ingoingSiloSubTypeSelection;
    this.multiSiloIngoingTicketSubtypeSwitcher = multiSiloIngoingTicketSubtypeSwitcher;
    this.multiSiloTicketSubtypeSwitcher = multiSiloTicketSubtypeSwitcher;
    this.noSelectMessageLabel = noSelectMessageLabel;
    this.normalIngoingTicketSubtypeSwitcher = normalIngoingTicketSubtypeSwitcher;
    this.normalTicketSiloSelectionLayout = normalTicketSiloSelectionLayout;
    this.normalTicketSubtypeSwitcher = normalTicketSubtypeSwitcher;
    this.siloCultivarTextView = siloCultivarTextView;
    this.siloSubTypeSelection = siloSubTypeSelection;
    this.silosSectionedList = silosSectionedList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSelectSiloBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation: no parent, so no container-derived layout params and nothing to attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSelectSiloBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes the inflater return the layout's own root, which
    // bind must cast to LinearLayout. The optional addView keeps attach behaviour without changing
    // that return, but it needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_select_silo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSelectSiloBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.fromPaddockTicketSubtypeSwitcher;
      // Lookups run in the order of the fields, so with several views absent the message names the
      // earliest, for example fromPaddockTicketSubtypeSwitcher before silos_sectioned_list.
      TextView fromPaddockTicketSubtypeSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (fromPaddockTicketSubtypeSwitcher == null) {
        break missingId;
      }

      id = R.id.ingoing_silo_sub_type_selection;
      // A child found under this id that is not a LinearLayout fails the typed assignment with
      // ClassCastException, so changing a view's class in the layout requires changing the field
      // type too.
      LinearLayout ingoingSiloSubTypeSelection = ViewBindings.findChildViewById(rootView, id);
      if (ingoingSiloSubTypeSelection == null) {
        break missingId;
      }

      id = R.id.multiSiloIngoingTicketSubtypeSwitcher;
      TextView multiSiloIngoingTicketSubtypeSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (multiSiloIngoingTicketSubtypeSwitcher == null) {
        break missingId;
      }

      id = R.id.multiSiloTicketSubtypeSwitcher;
      TextView multiSiloTicketSubtypeSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (multiSiloTicketSubtypeSwitcher == null) {
        break missingId;
      }

      id = R.id.noSelectMessageLabel;
      TextView noSelectMessageLabel = ViewBindings.findChildViewById(rootView, id);
      if (noSelectMessageLabel == null) {
        break missingId;
      }

      id = R.id.normalIngoingTicketSubtypeSwitcher;
      TextView normalIngoingTicketSubtypeSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (normalIngoingTicketSubtypeSwitcher == null) {
        break missingId;
      }

      id = R.id.normalTicketSiloSelectionLayout;
      LinearLayout normalTicketSiloSelectionLayout = ViewBindings.findChildViewById(rootView, id);
      if (normalTicketSiloSelectionLayout == null) {
        break missingId;
      }

      id = R.id.normalTicketSubtypeSwitcher;
      TextView normalTicketSubtypeSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (normalTicketSubtypeSwitcher == null) {
        break missingId;
      }

      id = R.id.silo_cultivar_text_view;
      TextView siloCultivarTextView = ViewBindings.findChildViewById(rootView, id);
      if (siloCultivarTextView == null) {
        break missingId;
      }

      id = R.id.silo_sub_type_selection;
      LinearLayout siloSubTypeSelection = ViewBindings.findChildViewById(rootView, id);
      if (siloSubTypeSelection == null) {
        break missingId;
      }

      id = R.id.silos_sectioned_list;
      // Last lookup. Reaching the return below means all eleven views were found.
      RecyclerView silosSectionedList = ViewBindings.findChildViewById(rootView, id);
      if (silosSectionedList == null) {
        break missingId;
      }

      // The root cast is the final check: a root that is not a LinearLayout throws
      // ClassCastException even though every child was found.
      return new FragmentSelectSiloBinding((LinearLayout) rootView, fromPaddockTicketSubtypeSwitcher,
          ingoingSiloSubTypeSelection, multiSiloIngoingTicketSubtypeSwitcher,
          multiSiloTicketSubtypeSwitcher, noSelectMessageLabel, normalIngoingTicketSubtypeSwitcher,
          normalTicketSiloSelectionLayout, normalTicketSubtypeSwitcher, siloCultivarTextView,
          siloSubTypeSelection, silosSectionedList);
    }
    // The message carries the full resource name, e.g.
    // "com.milenia.farmsimple:id/noSelectMessageLabel", when that view is the first one missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

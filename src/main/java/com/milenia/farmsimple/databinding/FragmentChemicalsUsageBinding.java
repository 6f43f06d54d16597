/*
 * Holds typed references to the views of the fragment_chemicals_usage layout, rooted in a
 * LinearLayout. The inflate overloads create the layout and pass its root to bind. bind looks up
 * 21 required children in a fixed order and hands them, with the root cast as container, to the
 * private constructor. Lookup stops at the first absent view and throws a NullPointerException
 * naming its ID. A binding is therefore either complete or never created.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/**
 * No public constructor exists, so a binding obtained from any method here already has all its
 * fields resolved.
 */
public final class FragmentChemicalsUsageBinding implements ViewBinding {
  /**
   * Returned by getRoot and identical to container.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView areaSprayedActualTextView;

  @NonNull
  public final ImageButton areaSprayedAddButton;

  @NonNull
  public final View areaSprayedButtonDivider;

  @NonNull
  public final TextView areaSprayedMaxTextView;

  @NonNull
  public final TextView areaSprayedMinTextView;

  @NonNull
  public final ImageButton areaSprayedMinusButton;

  @NonNull
  public final SeekBar areaSprayedSeekBar;

  @NonNull
  public final TextView areaSprayedTitleTextView;

  @NonNull
  public final TextView chemicalAmountTextView;

  @NonNull
  public final TextView chemicalDepotTextView;

  @NonNull
  public final LinearLayout chemicalDepotView;

  @NonNull
  public final TextView chemicalNameTextView;

  @NonNull
  public final RecyclerView chemicalUsageList;

  /**
   * Filled by casting the root, not by searching for an ID, so it always equals rootView.
   */
  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TextView coverageActualTextView;

  @NonNull
  public final ImageButton coverageAddButton;

  @NonNull
  public final View coverageButtonDivider;

  @NonNull
  public final TextView coverageMaxTextView;

  @NonNull
  public final TextView coverageMinTextView;

  @NonNull
  public final ImageButton coverageMinusButton;

  @NonNull
  public final SeekBar coverageSeekBar;

  @NonNull
  public final CheckBox createTicketCheckBox;

  /**
   * Plain assignment; the non-null state of each argument is established beforehand by bind.
   */
  private FragmentChemicalsUsageBinding(@NonNull LinearLayout rootView,
      @NonNull TextView areaSprayedActualTextView, @NonNull ImageButton areaSprayedAddButton,
      @NonNull View areaSprayedButtonDivider, @NonNull TextView areaSprayedMaxTextView,
      @NonNull TextView areaSprayedMinTextView, @NonNull ImageButton areaSprayedMinusButton,
      @NonNull SeekBar areaSprayedSeekBar, @NonNull TextView areaSprayedTitleTextView,
      @NonNull TextView chemicalAmountTextView, @NonNull TextView chemicalDepotTextView,
      @NonNull LinearLayout chemicalDepotView, @NonNull TextView chemicalNameTextView,
      @NonNull RecyclerView chemicalUsageList, @NonNull LinearLayout container,
      @NonNull TextView coverageActualTextView, @NonNull ImageButton coverageAddButton,
      @NonNull View coverageButtonDivider, @NonNull TextView coverageMaxTextView,
      @NonNull TextView coverageMinTextView, @NonNull ImageButton coverageMinusButton,
      @NonNull SeekBar coverageSeekBar, @NonNull CheckBox createTicketCheckBox) {
    this.rootView = rootView;
    this.areaSprayedActualTextView = areaSprayedActualTextView;
    this.areaSprayedAddButton = areaSprayedAddButton;
    this.areaSprayedButtonDivider = areaSprayedButtonDivider;
    this.areaSprayedMaxTextView = areaSprayedMaxTextView;
    this.areaSprayedMinTextView = areaSprayedMinTextView;
    this.areaSprayedMinusButton = areaSprayedMinusButton;
    this.areaSprayedSeekBar = areaSprayedSeekBar;
    this.areaSprayedTitleTextView = areaSprayedTitleTextView;
    this.chemicalAmountTextView = chemicalAmountTextView;
    this.chemicalDepotTextView = chemicalDepotTextView;
    this.chemicalDepotView = chemicalDepotView;
    this.chemicalNameTextView = chemicalNameTextView;
    this.chemicalUsageList = chemicalUsageList;
    this.container = container;
    this.coverageActualTextView = coverageActualTextView;
    this.coverageAddButton = coverageAddButton;
    this.coverageButtonDivider = coverageButtonDivider;
    this.coverageMaxTextView = coverageMaxTextView;
    this.coverageMinTextView = coverageMinTextView;
    this.coverageMinusButton = coverageMinusButton;
    this.coverageSeekBar = coverageSeekBar;
    this.createTicketCheckBox = createTicketCheckBox;
  }

  /**
   * Returns the inflated LinearLayout itself, not any parent given to inflate.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as passing a null parent and false: the root is created without parent layout params and
   * left detached.
   */
  @NonNull
  public static FragmentChemicalsUsageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater always gets false for attaching, so it returns the layout root instead of parent.
   * Attachment, if requested, is done separately with addView, which needs a non-null parent. A
   * null parent with attachToParent true throws NullPointerException there.
   */
  @NonNull
  public static FragmentChemicalsUsageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_chemicals_usage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup searches only beneath rootView. This layout and the calculator layout both use
   * chemical_amount_text_view and chemical_name_text_view, and each binding resolves those IDs
   * within its own tree.
   */
  @NonNull
  public static FragmentChemicalsUsageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is updated just before every lookup, so at any break it names the failed view. For
    // example, if coverage_seek_bar is missing, the first 18 lookups succeed, the break leaves id
    // as R.id.coverage_seek_bar, and create_ticket_check_box is never searched for.
    missingId: {
      id = R.id.area_sprayed_actual_text_view;
      TextView areaSprayedActualTextView = ViewBindings.findChildViewById(rootView, id);
      if (areaSprayedActualTextView == null) {
        break missingId;
      }

      id = R.id.area_sprayed_add_button;
      ImageButton areaSprayedAddButton = ViewBindings.findChildViewById(rootView, id);
      if (areaSprayedAddButton == null) {
        break missingId;
      }

      id = R.id.area_sprayed_button_divider;
      View areaSprayedButtonDivider = ViewBindings.findChildViewById(rootView, id);
      if (areaSprayedButtonDivider == null) {
        break missingId;
      }

      id = R.id.area_sprayed_max_text_view;
      TextView areaSprayedMaxTextView = ViewBindings.findChildViewById(rootView, id);
      if (areaSprayedMaxTextView == null) {
        break missingId;
      }

      id = R.id.area_sprayed_min_text_view;
      TextView areaSprayedMinTextView = ViewBindings.findChildViewById(rootView, id);
      if (areaSprayedMinTextView == null) {
        break missingId;
      }

      id = R.id.area_sprayed_minus_button;
      ImageButton areaSprayedMinusButton = ViewBindings.findChildViewById(rootView, id);
      if (areaSprayedMinusButton == null) {
        break missingId;
      }

      id = R.id.area_sprayed_seek_bar;
      SeekBar areaSprayedSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (areaSprayedSeekBar == null) {
        break missingId;
      }

      id = R.id.area_sprayed_title_text_view;
      TextView areaSprayedTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (areaSprayedTitleTextView == null) {
        break missingId;
      }

      id = R.id.chemical_amount_text_view;
      TextView chemicalAmountTextView = ViewBindings.findChildViewById(rootView, id);
      if (chemicalAmountTextView == null) {
        break missingId;
      }

      id = R.id.chemical_depot_text_view;
      TextView chemicalDepotTextView = ViewBindings.findChildViewById(rootView, id);
      if (chemicalDepotTextView == null) {
        break missingId;
      }

      id = R.id.chemical_depot_view;
      LinearLayout chemicalDepotView = ViewBindings.findChildViewById(rootView, id);
      if (chemicalDepotView == null) {
        break missingId;
      }

      id = R.id.chemical_name_text_view;
      TextView chemicalNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (chemicalNameTextView == null) {
        break missingId;
      }

      id = R.id.chemical_usage_list;
      RecyclerView chemicalUsageList = ViewBindings.findChildViewById(rootView, id);
      if (chemicalUsageList == null) {
        break missingId;
      }

      // The root doubles as container. A non-LinearLayout root causes ClassCastException here
      // rather than the missing-view exception.
      LinearLayout container = (LinearLayout) rootView;

      id = R.id.coverage_actual_text_view;
      TextView coverageActualTextView = ViewBindings.findChildViewById(rootView, id);
      if (coverageActualTextView == null) {
        break missingId;
      }

      id = R.id.coverage_add_button;
      ImageButton coverageAddButton = ViewBindings.findChildViewById(rootView, id);
      if (coverageAddButton == null) {
        break missingId;
      }

      id = R.id.coverage_button_divider;
      View coverageButtonDivider = ViewBindings.findChildViewById(rootView, id);
      if (coverageButtonDivider == null) {
        break missingId;
      }

      id = R.id.coverage_max_text_view;
      TextView coverageMaxTextView = ViewBindings.findChildViewById(rootView, id);
      if (coverageMaxTextView == null) {
        break missingId;
      }

      id = R.id.coverage_min_text_view;
      TextView coverageMinTextView = ViewBindings.findChildViewById(rootView, id);
      if (coverageMinTextView == null) {
        break missingId;
      }

      id = R.id.coverage_minus_button;
      ImageButton coverageMinusButton = ViewBindings.findChildViewById(rootView, id);
      if (coverageMinusButton == null) {
        break missingId;
      }

      id = R.id.coverage_seek_bar;
      SeekBar coverageSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (coverageSeekBar == null) {
        break missingId;
      }

      // Final lookup; passing it means all 21 searched children were found and the return below is
      // reached.
      id = R.id.create_ticket_check_box;
      CheckBox createTicketCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (createTicketCheckBox == null) {
        break missingId;
      }

      // The second cast of rootView yields the same object as container, so getRoot and container
      // refer to one view.
      return new FragmentChemicalsUsageBinding((LinearLayout) rootView, areaSprayedActualTextView,
          areaSprayedAddButton, areaSprayedButtonDivider, areaSprayedMaxTextView,
          areaSprayedMinTextView, areaSprayedMinusButton, areaSprayedSeekBar,
          areaSprayedTitleTextView, chemicalAmountTextView, chemicalDepotTextView, chemicalDepotView,
          chemicalNameTextView, chemicalUsageList, container, coverageActualTextView,
          coverageAddButton, coverageButtonDivider, coverageMaxTextView, coverageMinTextView,
          coverageMinusButton, coverageSeekBar, createTicketCheckBox);
    }
    // The name is package-qualified, giving a message like "Missing required view with ID:
    // com.milenia.farmsimple:id/coverage_seek_bar".
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view is ever reported, because the block is left at the first failed
    // lookup.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the views of the fertilisers usage layout, whose root is a LinearLayout, to final fields.
 * A screen can then work with its seek bar, buttons, checkbox, texts and usage list without
 * repeated lookups. inflate builds R.layout.fragment_fertilisers_usage and passes its root to
 * bind, which also accepts an existing tree. bind resolves fourteen child views by id in field
 * order and, partway through, takes the root by cast as container. It either returns a binding
 * with every field set or throws, naming the first id it could not find.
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

public final class FragmentFertilisersUsageBinding implements ViewBinding {
  /**
   * Root passed to bind; the same object is exposed as container.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView areaCoveredActualTextView;

  @NonNull
  public final ImageButton areaCoveredAddButton;

  /**
   * Typed as plain View, so any view class under this id passes bind without a cast failure.
   */
  @NonNull
  public final View areaCoveredButtonDivider;

  @NonNull
  public final TextView areaCoveredMaxTextView;

  @NonNull
  public final TextView areaCoveredMinTextView;

  @NonNull
  public final ImageButton areaCoveredMinusButton;

  /**
   * bind only finds this SeekBar; its range, progress and listener stay as the layout defines
   * them.
   */
  @NonNull
  public final SeekBar areaCoveredSeekBar;

  @NonNull
  public final TextView areaCoveredTitleTextView;

  @NonNull
  public final TextView chemicalDepotTextView;

  @NonNull
  public final LinearLayout chemicalDepotView;

  /**
   * Not looked up by id: bind casts the root into this field.
   */
  @NonNull
  public final LinearLayout container;

  @NonNull
  public final CheckBox createTicketCheckBox;

  @NonNull
  public final TextView inputAmountTextView;

  @NonNull
  public final TextView inputNameTextView;

  @NonNull
  public final RecyclerView inputUsageList;

  /**
   * Private; only bind calls it, after all fourteen lookups succeed.
   */
  private FragmentFertilisersUsageBinding(@NonNull LinearLayout rootView,
      @NonNull TextView areaCoveredActualTextView, @NonNull ImageButton areaCoveredAddButton,
      @NonNull View areaCoveredButtonDivider, @NonNull TextView areaCoveredMaxTextView,
      @NonNull TextView areaCoveredMinTextView, @NonNull ImageButton areaCoveredMinusButton,
      @NonNull SeekBar areaCoveredSeekBar, @NonNull TextView areaCoveredTitleTextView,
      @NonNull TextView chemicalDepotTextView, @NonNull LinearLayout chemicalDepotView,
      @NonNull LinearLayout container, @NonNull CheckBox createTicketCheckBox,
      @NonNull TextView inputAmountTextView, @NonNull TextView inputNameTextView,
      @NonNull RecyclerView inputUsageList) {
    this.rootView = rootView;
    this.areaCoveredActualTextView = areaCoveredActualTextView;
    this.areaCoveredAddButton = areaCoveredAddButton;
    this.areaCoveredButtonDivider = areaCoveredButtonDivider;
    this.areaCoveredMaxTextView = areaCoveredMaxTextView;
    this.areaCoveredMinTextView = areaCoveredMinTextView;
    this.areaCoveredMinusButton = areaCoveredMinusButton;
    this.areaCoveredSeekBar = areaCoveredSeekBar;
    this.areaCoveredTitleTextView = areaCoveredTitleTextView;
    this.chemicalDepotTextView = chemicalDepotTextView;
    this.chemicalDepotView = chemicalDepotView;
    this.container = container;
    this.createTicketCheckBox = createTicketCheckBox;
    this.inputAmountTextView = inputAmountTextView;
    this.inputNameTextView = inputNameTextView;
    this.inputUsageList = inputUsageList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Narrowed to LinearLayout so callers can use layout-specific methods without a cast.
    return rootView;
  }

  @NonNull
  public static FragmentFertilisersUsageBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root unattached, with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFertilisersUsageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is handled below, not here, so the inflater returns the layout root and not
    // the parent.
    View root = inflater.inflate(R.layout.fragment_fertilisers_usage, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent fails on this call.
      parent.addView(root);
    }
    // bind runs after attachment, so a missing view throws with the root already in the parent.
    return bind(root);
  }

  @NonNull
  public static FragmentFertilisersUsageBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    missingId: {
      // Lookups stop at the first null. If area_covered_actual_text_view and input_usage_list were
      // both missing, only the first would be reported.
      id = R.id.area_covered_actual_text_view;
      TextView areaCoveredActualTextView = ViewBindings.findChildViewById(rootView, id);
      if (areaCoveredActualTextView == null) {
        break missingId;
      }

      id = R.id.area_covered_add_button;
      ImageButton areaCoveredAddButton = ViewBindings.findChildViewById(rootView, id);
      if (areaCoveredAddButton == null) {
        break missingId;
      }

      id = R.id.area_covered_button_divider;
      // No ClassCastException is possible here, since any View matches the declared type. The
      // typed lookups fail that way when the class differs.
      View areaCoveredButtonDivider = ViewBindings.findChildViewById(rootView, id);
      if (areaCoveredButtonDivider == null) {
        break missingId;
      }

      id = R.id.area_covered_max_text_view;
      TextView areaCoveredMaxTextView = ViewBindings.findChildViewById(rootView, id);
      if (areaCoveredMaxTextView == null) {
        break missingId;
      }

      id = R.id.area_covered_min_text_view;
      TextView areaCoveredMinTextView = ViewBindings.findChildViewById(rootView, id);
      if (areaCoveredMinTextView == null) {
        break missingId;
      }

      id = R.id.area_covered_minus_button;
      ImageButton areaCoveredMinusButton = ViewBindings.findChildViewById(rootView, id);
      if (areaCoveredMinusButton == null) {
        break missingId;
      }

      id = R.id.area_covered_seek_bar;
      SeekBar areaCoveredSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (areaCoveredSeekBar == null) {
        break missingId;
      }

      id = R.id.area_covered_title_text_view;
      TextView areaCoveredTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (areaCoveredTitleTextView == null) {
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

      // Taken by cast between two lookups, not by search. A root that is not a LinearLayout throws
      // ClassCastException here, after the first ten lookups have passed.
      LinearLayout container = (LinearLayout) rootView;

      id = R.id.create_ticket_check_box;
      CheckBox createTicketCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (createTicketCheckBox == null) {
        break missingId;
      }

      id = R.id.input_amount_text_view;
      TextView inputAmountTextView = ViewBindings.findChildViewById(rootView, id);
      if (inputAmountTextView == null) {
        break missingId;
      }

      id = R.id.input_name_text_view;
      TextView inputNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (inputNameTextView == null) {
        break missingId;
      }

      id = R.id.input_usage_list;
      RecyclerView inputUsageList = ViewBindings.findChildViewById(rootView, id);
      if (inputUsageList == null) {
        break missingId;
      }

      // The root is passed twice, as rootView and as container.
      return new FragmentFertilisersUsageBinding((LinearLayout) rootView, areaCoveredActualTextView,
          areaCoveredAddButton, areaCoveredButtonDivider, areaCoveredMaxTextView,
          areaCoveredMinTextView, areaCoveredMinusButton, areaCoveredSeekBar,
          areaCoveredTitleTextView, chemicalDepotTextView, chemicalDepotView, container,
          createTicketCheckBox, inputAmountTextView, inputNameTextView, inputUsageList);
    }
    // id still names the lookup that failed. For example, a missing R.id.area_covered_seek_bar
    // gives a message ending in com.milenia.farmsimple:id/area_covered_seek_bar.
    String missingId = rootView.getResources().getResourceName(id);
    // Ends bind with an exception instead of a partial binding, so a returned instance never has a
    // null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds a fragment_grain_silo view tree, whose root is a FrameLayout, to twenty-four public view
 * fields, one of which is the root itself. inflate builds the view tree and passes it to bind.
 * bind runs a fixed sequence of id lookups and stops at the first one that finds nothing, throwing
 * an exception that names that id. The private constructor only stores what bind found, so any
 * instance has every field non-null. The root is stored twice, as rootView and as
 * contractDetailContainer, so both refer to one FrameLayout.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentGrainSiloBinding implements ViewBinding {
  /**
   * This is the same FrameLayout object as contractDetailContainer, because bind passes the root
   * for both.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView addTicket;

  @NonNull
  public final ImageView binImageView;

  @NonNull
  public final TextView contentsTitleTextView;

  /**
   * Not a separate child: it is the root view cast to FrameLayout, so any change made through this
   * field applies to the whole inflated tree.
   */
  @NonNull
  public final FrameLayout contractDetailContainer;

  @NonNull
  public final EditText editTextSiloNotes;

  @NonNull
  public final LinearLayout emptySiloLinearLayout;

  /**
   * The three Switcher fields are typed as TextView, so they expose text and click handling but no
   * checked state.
   */
  @NonNull
  public final TextView ingoingSiloTicketsSwitcher;

  @NonNull
  public final TextView outgoingSiloTicketsSwitcher;

  /**
   * siloCapacityProgressBar and siloProgressBar come from separate ids, so updating one does not
   * change the other.
   */
  @NonNull
  public final ProgressBar siloCapacityProgressBar;

  @NonNull
  public final TextView siloCapacityTextView;

  /**
   * siloChartImage and switchFulfilledImageView are ImageButtons, while binImageView is a plain
   * ImageView.
   */
  @NonNull
  public final ImageButton siloChartImage;

  @NonNull
  public final TextView siloCultivarTextView;

  @NonNull
  public final LinearLayout siloDetailsLayout;

  @NonNull
  public final TextView siloNameTextView;

  @NonNull
  public final ProgressBar siloProgressBar;

  @NonNull
  public final TextView siloStatusTextView;

  /**
   * Like ticketCultivarVarietyList, this RecyclerView shows nothing until a caller gives it a
   * layout manager and an adapter.
   */
  @NonNull
  public final RecyclerView siloTicketsList;

  @NonNull
  public final ImageButton switchFulfilledImageView;

  @NonNull
  public final TextView textViewContentsAmount;

  @NonNull
  public final TextView textViewContentsPercentage;

  /**
   * textViewEmptySilo and emptySiloLinearLayout are found by different ids, so they are separate
   * views that must be shown or hidden separately.
   */
  @NonNull
  public final TextView textViewEmptySilo;

  @NonNull
  public final RecyclerView ticketCultivarVarietyList;

  @NonNull
  public final TextView transferSiloTicketsSwitcher;

  @NonNull
  public final LinearLayout varietiesLayout;

  /**
   * Private; its only caller is bind, which passes the root twice, as rootView and as
   * contractDetailContainer.
   */
  private FragmentGrainSiloBinding(@NonNull FrameLayout rootView, @NonNull TextView addTicket,
      @NonNull ImageView binImageView, @NonNull TextView contentsTitleTextView,
      @NonNull FrameLayout contractDetailContainer, @NonNull EditText editTextSiloNotes,
      @NonNull LinearLayout emptySiloLinearLayout, @NonNull TextView ingoingSiloTicketsSwitcher,
      @NonNull TextView outgoingSiloTicketsSwitcher,
      @NonNull ProgressBar siloCapacityProgressBar, @NonNull TextView siloCapacityTextView,
      @NonNull ImageButton siloChartImage, @NonNull TextView siloCultivarTextView,
      @NonNull LinearLayout siloDetailsLayout, @NonNull TextView siloNameTextView,
      @NonNull ProgressBar siloProgressBar, @NonNull TextView siloStatusTextView,
      @NonNull RecyclerView siloTicketsList, @NonNull ImageButton switchFulfilledImageView,
      @NonNull TextView textViewContentsAmount, @NonNull TextView textViewContentsPercentage,
      @NonNull TextView textViewEmptySilo, @NonNull RecyclerView ticketCultivarVarietyList,
      @NonNull TextView transferSiloTicketsSwitcher, @NonNull LinearLayout varietiesLayout) {
    this.rootView = rootView;
    this.addTicket = addTicket;
    this.binImageView = binImageView;
    this.contentsTitleTextView = contentsTitleTextView;
    this.contractDetailContainer = contractDetailContainer;
    this.editTextSiloNotes = editTextSiloNotes;
    this.emptySiloLinearLayout = emptySiloLinearLayout;
    this.ingoingSiloTicketsSwitcher = ingoingSiloTicketsSwitcher;
    this.outgoingSiloTicketsSwitcher = outgoingSiloTicketsSwitcher;
    this.siloCapacityProgressBar = siloCapacityProgressBar;
    this.siloCapacityTextView = siloCapacityTextView;
    this.siloChartImage = siloChartImage;
    this.siloCultivarTextView = siloCultivarTextView;
    this.siloDetailsLayout = siloDetailsLayout;
    this.siloNameTextView = siloNameTextView;
    this.siloProgressBar = siloProgressBar;
    this.siloStatusTextView = siloStatusTextView;
    this.siloTicketsList = siloTicketsList;
    this.switchFulfilledImageView = switchFulfilledImageView;
    this.textViewContentsAmount = textViewContentsAmount;
    this.textViewContentsPercentage = textViewContentsPercentage;
    this.textViewEmptySilo = textViewEmptySilo;
    this.ticketCultivarVarietyList = ticketCultivarVarietyList;
    this.transferSiloTicketsSwitcher = transferSiloTicketsSwitcher;
    this.varietiesLayout = varietiesLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the same object as the contractDetailContainer field.
    return rootView;
  }

  @NonNull
  public static FragmentGrainSiloBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with a null parent leaves the root without parent-derived layout params and
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGrainSiloBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflater returns the inflated root; the parent, if given, only
    // supplies layout params, and any attaching happens below.
    View root = inflater.inflate(R.layout.fragment_grain_silo, parent, false);
    // Requires a non-null parent whenever attachToParent is true; otherwise addView is called on
    // null and throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGrainSiloBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step writes id and then looks that id up; a null result breaks out of the block with id
    // still holding the missing view's id, and the remaining steps are skipped. Because the order
    // is fixed, if both addTicket and bin_image_view were absent, the exception would name
    // addTicket.
    missingId: {
      id = R.id.addTicket;
      TextView addTicket = ViewBindings.findChildViewById(rootView, id);
      if (addTicket == null) {
        break missingId;
      }

      id = R.id.bin_image_view;
      ImageView binImageView = ViewBindings.findChildViewById(rootView, id);
      if (binImageView == null) {
        break missingId;
      }

      id = R.id.contents_title_text_view;
      TextView contentsTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (contentsTitleTextView == null) {
        break missingId;
      }

      // The root is used as the contract detail container with no lookup, so this step cannot
      // break; if the root is not a FrameLayout, it throws ClassCastException before any of the
      // lookups below run.
      FrameLayout contractDetailContainer = (FrameLayout) rootView;

      // The ids mix camelCase and snake_case names, and each one must match its layout id exactly
      // for the lookup to succeed.
      id = R.id.editTextSiloNotes;
      EditText editTextSiloNotes = ViewBindings.findChildViewById(rootView, id);
      if (editTextSiloNotes == null) {
        break missingId;
      }

      id = R.id.emptySiloLinearLayout;
      LinearLayout emptySiloLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (emptySiloLinearLayout == null) {
        break missingId;
      }

      id = R.id.ingoingSiloTicketsSwitcher;
      TextView ingoingSiloTicketsSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (ingoingSiloTicketsSwitcher == null) {
        break missingId;
      }

      id = R.id.outgoingSiloTicketsSwitcher;
      TextView outgoingSiloTicketsSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (outgoingSiloTicketsSwitcher == null) {
        break missingId;
      }

      id = R.id.silo_capacity_progress_bar;
      ProgressBar siloCapacityProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (siloCapacityProgressBar == null) {
        break missingId;
      }

      id = R.id.silo_capacity_text_view;
      TextView siloCapacityTextView = ViewBindings.findChildViewById(rootView, id);
      if (siloCapacityTextView == null) {
        break missingId;
      }

      id = R.id.siloChartImage;
      ImageButton siloChartImage = ViewBindings.findChildViewById(rootView, id);
      if (siloChartImage == null) {
        break missingId;
      }

      id = R.id.silo_cultivar_text_view;
      TextView siloCultivarTextView = ViewBindings.findChildViewById(rootView, id);
      if (siloCultivarTextView == null) {
        break missingId;
      }

      id = R.id.silo_details_layout;
      LinearLayout siloDetailsLayout = ViewBindings.findChildViewById(rootView, id);
      if (siloDetailsLayout == null) {
        break missingId;
      }

      id = R.id.silo_name_text_view;
      TextView siloNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (siloNameTextView == null) {
        break missingId;
      }

      id = R.id.silo_progress_bar;
      ProgressBar siloProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (siloProgressBar == null) {
        break missingId;
      }

      id = R.id.silo_status_text_view;
      TextView siloStatusTextView = ViewBindings.findChildViewById(rootView, id);
      if (siloStatusTextView == null) {
        break missingId;
      }

      id = R.id.silo_tickets_list;
      RecyclerView siloTicketsList = ViewBindings.findChildViewById(rootView, id);
      if (siloTicketsList == null) {
        break missingId;
      }

      id = R.id.switch_fulfilled_image_view;
      ImageButton switchFulfilledImageView = ViewBindings.findChildViewById(rootView, id);
      if (switchFulfilledImageView == null) {
        break missingId;
      }

      id = R.id.textViewContentsAmount;
      TextView textViewContentsAmount = ViewBindings.findChildViewById(rootView, id);
      if (textViewContentsAmount == null) {
        break missingId;
      }

      id = R.id.textViewContentsPercentage;
      TextView textViewContentsPercentage = ViewBindings.findChildViewById(rootView, id);
      if (textViewContentsPercentage == null) {
        break missingId;
      }

      id = R.id.textViewEmptySilo;
      TextView textViewEmptySilo = ViewBindings.findChildViewById(rootView, id);
      if (textViewEmptySilo == null) {
        break missingId;
      }

      id = R.id.ticket_cultivar_variety_list;
      RecyclerView ticketCultivarVarietyList = ViewBindings.findChildViewById(rootView, id);
      if (ticketCultivarVarietyList == null) {
        break missingId;
      }

      id = R.id.transferSiloTicketsSwitcher;
      TextView transferSiloTicketsSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (transferSiloTicketsSwitcher == null) {
        break missingId;
      }

      // This is the last of twenty-three child lookups; reaching the return below means every one
      // of them succeeded.
      id = R.id.varieties_layout;
      LinearLayout varietiesLayout = ViewBindings.findChildViewById(rootView, id);
      if (varietiesLayout == null) {
        break missingId;
      }

      // The root cast repeats the one made for contractDetailContainer, so both fields hold the
      // same object.
      return new FragmentGrainSiloBinding((FrameLayout) rootView, addTicket, binImageView,
          contentsTitleTextView, contractDetailContainer, editTextSiloNotes, emptySiloLinearLayout,
          ingoingSiloTicketsSwitcher, outgoingSiloTicketsSwitcher, siloCapacityProgressBar,
          siloCapacityTextView, siloChartImage, siloCultivarTextView, siloDetailsLayout,
          siloNameTextView, siloProgressBar, siloStatusTextView, siloTicketsList,
          switchFulfilledImageView, textViewContentsAmount, textViewContentsPercentage,
          textViewEmptySilo, ticketCultivarVarietyList, transferSiloTicketsSwitcher,
          varietiesLayout);
    }
    // Reached only through a break; getResourceName converts the stored numeric id into its
    // resource name, so the error says which layout id is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds typed references to the views of the fragment_cultivar_total layout, so callers can reach
 * them without their own id lookups. Either inflate overload builds the view tree and hands its
 * root to bind. bind looks up each required child by id in a fixed order and passes them to the
 * private constructor only when every one is found. The first id that cannot be found stops the
 * lookups and is reported in a NullPointerException carrying its resource name. The root must be a
 * FrameLayout, and it serves both as getRoot() and as the detail container field.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/**
 * Every view reference is final and set once, so a fresh binding is needed whenever the layout is
 * inflated again.
 */
public final class FragmentCultivarTotalBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot(), which returns it typed as FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView capacityTextView;

  @NonNull
  public final LinearLayout contentsLayout;

  @NonNull
  public final TextView contentsTextView;

  @NonNull
  public final LinearLayout contractedDeliveredLayout;

  @NonNull
  public final TextView contractedTextView;

  @NonNull
  public final RecyclerView contractsList;

  @NonNull
  public final TextView cultivarDescriptionTextView;

  @NonNull
  public final ImageView cultivarImageView;

  /**
   * Not looked up by id: bind fills it with the root view itself, so it is the same object that
   * getRoot() returns.
   */
  @NonNull
  public final FrameLayout cultivarTotalDetailContainer;

  @NonNull
  public final LinearLayout cultivarTotalDetailView;

  @NonNull
  public final TextView deliveredTextView;

  @NonNull
  public final LinearLayout freeLayout;

  @NonNull
  public final TextView freeTextView;

  @NonNull
  public final TextView noContractsTextView;

  @NonNull
  public final TextView noSilosTextView;

  @NonNull
  public final LinearLayout remainingLayout;

  @NonNull
  public final TextView remainingTextView;

  @NonNull
  public final RecyclerView silosList;

  @NonNull
  public final LinearLayout uncommittedLayout;

  @NonNull
  public final TextView uncommittedTextView;

  /**
   * Private, so instances come only from bind, which passes a non-null view for every parameter.
   * Several parameters share a type, so the argument order must match the call in bind exactly; a
   * swap would still compile.
   */
  private FragmentCultivarTotalBinding(@NonNull FrameLayout rootView,
      @NonNull TextView capacityTextView, @NonNull LinearLayout contentsLayout,
      @NonNull TextView contentsTextView, @NonNull LinearLayout contractedDeliveredLayout,
      @NonNull TextView contractedTextView, @NonNull RecyclerView contractsList,
      @NonNull TextView cultivarDescriptionTextView, @NonNull ImageView cultivarImageView,
      @NonNull FrameLayout cultivarTotalDetailContainer,
      @NonNull LinearLayout cultivarTotalDetailView, @NonNull TextView deliveredTextView,
      @NonNull LinearLayout freeLayout, @NonNull TextView freeTextView,
      @NonNull TextView noContractsTextView, @NonNull TextView noSilosTextView,
      @NonNull LinearLayout remainingLayout, @NonNull TextView remainingTextView,
      @NonNull RecyclerView silosList, @NonNull LinearLayout uncommittedLayout,
      @NonNull TextView uncommittedTextView) {
    this.rootView = rootView;
    this.capacityTextView = capacityTextView;
    this.contentsLayout = contentsLayout;
    this.contentsTextView = contentsTextView;
    this.contractedDeliveredLayout = contractedDeliveredLayout;
    this.contractedTextView = contractedTextView;
    this.contractsList = contractsList;
    this.cultivarDescriptionTextView = cultivarDescriptionTextView;
    this.cultivarImageView = cultivarImageView;
    this.cultivarTotalDetailContainer = cultivarTotalDetailContainer;
    this.cultivarTotalDetailView = cultivarTotalDetailView;
    this.deliveredTextView = deliveredTextView;
    this.freeLayout = freeLayout;
    this.freeTextView = freeTextView;
    this.noContractsTextView = noContractsTextView;
    this.noSilosTextView = noSilosTextView;
    this.remainingLayout = remainingLayout;
    this.remainingTextView = remainingTextView;
    this.silosList = silosList;
    this.uncommittedLayout = uncommittedLayout;
    this.uncommittedTextView = uncommittedTextView;
  }

  /**
   * The covariant FrameLayout return type spares callers a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so no container layout params are applied and the view is left
   * detached.
   */
  @NonNull
  public static FragmentCultivarTotalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent, when given, supplies layout params during inflation, and attaching is done as a
   * separate step. attachToParent true requires a non-null parent, since addView is then called on
   * it.
   */
  @NonNull
  public static FragmentCultivarTotalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so inflate returns the layout's own root rather than the
    // parent, which is what bind expects.
    View root = inflater.inflate(R.layout.fragment_cultivar_total, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts a root inflated elsewhere. It must be a FrameLayout containing every required id, or a
   * ClassCastException or NullPointerException follows.
   */
  @NonNull
  public static FragmentCultivarTotalBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the id whose
    // lookup failed.
    int id;
    // Each failed lookup breaks out of this block and skips the return. The order is fixed, so
    // with capacity_text_view and contents_layout both absent, only capacity_text_view is
    // reported.
    missingId: {
      // Each id is assigned before its lookup so the error path can name it. findChildViewById
      // searches the views beneath rootView, not rootView itself.
      id = R.id.capacity_text_view;
      TextView capacityTextView = ViewBindings.findChildViewById(rootView, id);
      if (capacityTextView == null) {
        break missingId;
      }

      id = R.id.contents_layout;
      LinearLayout contentsLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentsLayout == null) {
        break missingId;
      }

      id = R.id.contents_text_view;
      TextView contentsTextView = ViewBindings.findChildViewById(rootView, id);
      if (contentsTextView == null) {
        break missingId;
      }

      id = R.id.contracted_delivered_layout;
      LinearLayout contractedDeliveredLayout = ViewBindings.findChildViewById(rootView, id);
      if (contractedDeliveredLayout == null) {
        break missingId;
      }

      id = R.id.contracted_text_view;
      TextView contractedTextView = ViewBindings.findChildViewById(rootView, id);
      if (contractedTextView == null) {
        break missingId;
      }

      id = R.id.contracts_list;
      RecyclerView contractsList = ViewBindings.findChildViewById(rootView, id);
      if (contractsList == null) {
        break missingId;
      }

      id = R.id.cultivar_description_text_view;
      TextView cultivarDescriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (cultivarDescriptionTextView == null) {
        break missingId;
      }

      id = R.id.cultivar_image_view;
      ImageView cultivarImageView = ViewBindings.findChildViewById(rootView, id);
      if (cultivarImageView == null) {
        break missingId;
      }

      // There is no lookup or null check here: the root itself is cast, so this step can fail only
      // with ClassCastException, and it leaves id unchanged.
      FrameLayout cultivarTotalDetailContainer = (FrameLayout) rootView;

      id = R.id.cultivar_total_detail_view;
      LinearLayout cultivarTotalDetailView = ViewBindings.findChildViewById(rootView, id);
      if (cultivarTotalDetailView == null) {
        break missingId;
      }

      id = R.id.delivered_text_view;
      TextView deliveredTextView = ViewBindings.findChildViewById(rootView, id);
      if (deliveredTextView == null) {
        break missingId;
      }

      id = R.id.free_layout;
      LinearLayout freeLayout = ViewBindings.findChildViewById(rootView, id);
      if (freeLayout == null) {
        break missingId;
      }

      id = R.id.free_text_view;
      TextView freeTextView = ViewBindings.findChildViewById(rootView, id);
      if (freeTextView == null) {
        break missingId;
      }

      id = R.id.no_contracts_text_view;
      TextView noContractsTextView = ViewBindings.findChildViewById(rootView, id);
      if (noContractsTextView == null) {
        break missingId;
      }

      id = R.id.no_silos_text_view;
      TextView noSilosTextView = ViewBindings.findChildViewById(rootView, id);
      if (noSilosTextView == null) {
        break missingId;
      }

      id = R.id.remaining_layout;
      LinearLayout remainingLayout = ViewBindings.findChildViewById(rootView, id);
      if (remainingLayout == null) {
        break missingId;
      }

      id = R.id.remaining_text_view;
      TextView remainingTextView = ViewBindings.findChildViewById(rootView, id);
      if (remainingTextView == null) {
        break missingId;
      }

      id = R.id.silos_list;
      RecyclerView silosList = ViewBindings.findChildViewById(rootView, id);
      if (silosList == null) {
        break missingId;
      }

      id = R.id.uncommitted_layout;
      LinearLayout uncommittedLayout = ViewBindings.findChildViewById(rootView, id);
      if (uncommittedLayout == null) {
        break missingId;
      }

      id = R.id.uncommitted_text_view;
      TextView uncommittedTextView = ViewBindings.findChildViewById(rootView, id);
      if (uncommittedTextView == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups succeeded. The root is cast again for the rootView
      // parameter, so it and cultivarTotalDetailContainer hold the same object.
      return new FragmentCultivarTotalBinding((FrameLayout) rootView, capacityTextView,
          contentsLayout, contentsTextView, contractedDeliveredLayout, contractedTextView,
          contractsList, cultivarDescriptionTextView, cultivarImageView, cultivarTotalDetailContainer,
          cultivarTotalDetailView, deliveredTextView, freeLayout, freeTextView, noContractsTextView,
          noSilosTextView, remainingLayout, remainingTextView, silosList, uncommittedLayout,
          uncommittedTextView);
    }
    // The name has the form "com.milenia.farmsimple:id/capacity_text_view", so the message points
    // at the exact layout id.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps the method's @NonNull result true.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

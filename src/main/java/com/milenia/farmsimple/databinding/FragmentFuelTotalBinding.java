/*
 * Binds the views of the fragment_fuel_total layout to typed fields so callers can use them
 * without their own lookups. inflate builds the view tree from the layout and hands its root to
 * bind. bind can also be called directly on a root that is already inflated. It looks up each
 * required child by id and passes them all to the private constructor. The root must be a
 * FrameLayout, because bind casts it to that type and also stores it as fuelTotalContainer.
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
 * Holds one reference per required view, and the constructor sets every field once, so a binding
 * points at the same views for its whole life.
 */
public final class FragmentFuelTotalBinding implements ViewBinding {
  /**
   * The root of the inflated tree, returned by getRoot; it is the same object as
   * fuelTotalContainer.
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
  public final LinearLayout freeLayout;

  @NonNull
  public final TextView freeTextView;

  @NonNull
  public final TextView fuelDescriptionTextView;

  @NonNull
  public final ImageView fuelImageView;

  @NonNull
  public final RecyclerView fuelTanksList;

  /**
   * Filled from the root itself rather than by an id lookup, so this field and rootView hold one
   * FrameLayout.
   */
  @NonNull
  public final FrameLayout fuelTotalContainer;

  @NonNull
  public final LinearLayout fuelTotalDetailView;

  @NonNull
  public final TextView noFuelTanksTextView;

  /**
   * Private, so instances come only from bind, which has found every view before it calls this.
   */
  private FragmentFuelTotalBinding(@NonNull FrameLayout rootView,
      @NonNull TextView capacityTextView, @NonNull LinearLayout contentsLayout,
      @NonNull TextView contentsTextView, @NonNull LinearLayout freeLayout,
      @NonNull TextView freeTextView, @NonNull TextView fuelDescriptionTextView,
      @NonNull ImageView fuelImageView, @NonNull RecyclerView fuelTanksList,
      @NonNull FrameLayout fuelTotalContainer, @NonNull LinearLayout fuelTotalDetailView,
      @NonNull TextView noFuelTanksTextView) {
    this.rootView = rootView;
    this.capacityTextView = capacityTextView;
    this.contentsLayout = contentsLayout;
    this.contentsTextView = contentsTextView;
    this.freeLayout = freeLayout;
    this.freeTextView = freeTextView;
    this.fuelDescriptionTextView = fuelDescriptionTextView;
    this.fuelImageView = fuelImageView;
    this.fuelTanksList = fuelTanksList;
    this.fuelTotalContainer = fuelTotalContainer;
    this.fuelTotalDetailView = fuelTotalDetailView;
    this.noFuelTanksTextView = noFuelTanksTextView;
  }

  /**
   * Narrows the return type from View to FrameLayout, so callers need no cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFuelTotalBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached tree; the caller has to add getRoot() to a parent itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFuelTotalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never told to attach, so a given parent only supplies layout params. Adding
    // the view happens separately below. When attachToParent is true, parent must not be null, or
    // addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.fragment_fuel_total, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFuelTotalBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block to the error below, with its id kept in `id`.
    int id;
    missingId: {
      // Views are checked in this order, and the first absent one ends the search. For example, if
      // only free_text_view is missing, the four lookups before it succeed and id stays
      // R.id.free_text_view. Views after it are never checked, so the error names one id even when
      // several are absent.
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

      id = R.id.fuel_description_text_view;
      TextView fuelDescriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (fuelDescriptionTextView == null) {
        break missingId;
      }

      id = R.id.fuel_image_view;
      ImageView fuelImageView = ViewBindings.findChildViewById(rootView, id);
      if (fuelImageView == null) {
        break missingId;
      }

      id = R.id.fuel_tanks_list;
      RecyclerView fuelTanksList = ViewBindings.findChildViewById(rootView, id);
      if (fuelTanksList == null) {
        break missingId;
      }

      // No lookup here: the root fills this role. A root that is not a FrameLayout fails with a
      // ClassCastException instead of the missing-view error.
      FrameLayout fuelTotalContainer = (FrameLayout) rootView;

      id = R.id.fuel_total_detail_view;
      LinearLayout fuelTotalDetailView = ViewBindings.findChildViewById(rootView, id);
      if (fuelTotalDetailView == null) {
        break missingId;
      }

      id = R.id.no_fuel_tanks_text_view;
      TextView noFuelTanksTextView = ViewBindings.findChildViewById(rootView, id);
      if (noFuelTanksTextView == null) {
        break missingId;
      }

      return new FragmentFuelTotalBinding((FrameLayout) rootView, capacityTextView, contentsLayout,
          contentsTextView, freeLayout, freeTextView, fuelDescriptionTextView, fuelImageView,
          fuelTanksList, fuelTotalContainer, fuelTotalDetailView, noFuelTanksTextView);
    }
    // getResourceName turns the int id into its full name in package:type/entry form, so the
    // message names the view instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

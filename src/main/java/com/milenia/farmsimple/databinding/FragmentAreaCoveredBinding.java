/*
 * Binds the views of the area-covered layout to typed fields, so callers can reach its seek bar,
 * plus and minus buttons and text views without repeated lookups. A caller either inflates the
 * layout through one of the inflate methods, which both end in bind, or passes an already inflated
 * root to bind directly. bind looks up each required child by id in a fixed order. It either
 * builds the binding from all of them or throws, naming the first one absent. The private
 * constructor sets every field once.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentAreaCoveredBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView areaActualTextView;

  @NonNull
  public final ImageButton areaAddButton;

  @NonNull
  public final View areaButtonDivider;

  @NonNull
  public final TextView areaMaxTextView;

  @NonNull
  public final TextView areaMinTextView;

  @NonNull
  public final ImageButton areaMinusButton;

  @NonNull
  public final SeekBar areaSeekBar;

  @NonNull
  public final TextView areaTitleTextView;

  /**
   * Not looked up by id: bind fills it by casting the root itself, so container and getRoot always
   * refer to the same LinearLayout.
   */
  @NonNull
  public final LinearLayout container;

  private FragmentAreaCoveredBinding(@NonNull LinearLayout rootView,
      @NonNull TextView areaActualTextView, @NonNull ImageButton areaAddButton,
      @NonNull View areaButtonDivider, @NonNull TextView areaMaxTextView,
      @NonNull TextView areaMinTextView, @NonNull ImageButton areaMinusButton,
      @NonNull SeekBar areaSeekBar, @NonNull TextView areaTitleTextView,
      @NonNull LinearLayout container) {
    this.rootView = rootView;
    this.areaActualTextView = areaActualTextView;
    this.areaAddButton = areaAddButton;
    this.areaButtonDivider = areaButtonDivider;
    this.areaMaxTextView = areaMaxTextView;
    this.areaMinTextView = areaMinTextView;
    this.areaMinusButton = areaMinusButton;
    this.areaSeekBar = areaSeekBar;
    this.areaTitleTextView = areaTitleTextView;
    this.container = container;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAreaCoveredBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a parent and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAreaCoveredBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with a forced false lets the inflater take layout params from parent without
    // attaching the root. addView then attaches it only when asked, so with attachToParent true
    // the parent must not be null.
    View root = inflater.inflate(R.layout.fragment_area_covered, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAreaCoveredBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // id is set before each lookup, so on a break it names the view that was missing. For example,
    // if area_add_button is absent the block exits after the second lookup and the exception names
    // that id, even if later views are also missing.
    missingId: {
      id = R.id.area_actual_text_view;
      // findChildViewById is generic, so this assignment casts the found view. A view with this id
      // but of another class throws ClassCastException instead of reaching the missing-view path.
      TextView areaActualTextView = ViewBindings.findChildViewById(rootView, id);
      if (areaActualTextView == null) {
        break missingId;
      }

      id = R.id.area_add_button;
      ImageButton areaAddButton = ViewBindings.findChildViewById(rootView, id);
      if (areaAddButton == null) {
        break missingId;
      }

      id = R.id.area_button_divider;
      View areaButtonDivider = ViewBindings.findChildViewById(rootView, id);
      if (areaButtonDivider == null) {
        break missingId;
      }

      id = R.id.area_max_text_view;
      TextView areaMaxTextView = ViewBindings.findChildViewById(rootView, id);
      if (areaMaxTextView == null) {
        break missingId;
      }

      id = R.id.area_min_text_view;
      TextView areaMinTextView = ViewBindings.findChildViewById(rootView, id);
      if (areaMinTextView == null) {
        break missingId;
      }

      id = R.id.area_minus_button;
      ImageButton areaMinusButton = ViewBindings.findChildViewById(rootView, id);
      if (areaMinusButton == null) {
        break missingId;
      }

      id = R.id.area_seek_bar;
      SeekBar areaSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (areaSeekBar == null) {
        break missingId;
      }

      id = R.id.area_title_text_view;
      TextView areaTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (areaTitleTextView == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's root is not a LinearLayout.
      LinearLayout container = (LinearLayout) rootView;

      return new FragmentAreaCoveredBinding((LinearLayout) rootView, areaActualTextView,
          areaAddButton, areaButtonDivider, areaMaxTextView, areaMinTextView, areaMinusButton,
          areaSeekBar, areaTitleTextView, container);
    }
    // Turns the numeric id into its resource name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

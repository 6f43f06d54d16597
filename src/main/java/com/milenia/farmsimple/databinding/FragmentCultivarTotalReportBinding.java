/*
 * Binds the two buttons of the fragment_cultivar_total_report layout, whose root must be a
 * LinearLayout. The inflate overloads build the tree and pass it to bind. bind finds the details
 * button first and then the summary button. It returns a binding only when both exist, and
 * otherwise throws a NullPointerException naming the first missing id.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentCultivarTotalReportBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cultivarTotalReportDetailsButton;

  @NonNull
  public final Button cultivarTotalReportSummaryButton;

  private FragmentCultivarTotalReportBinding(@NonNull LinearLayout rootView,
      @NonNull Button cultivarTotalReportDetailsButton,
      @NonNull Button cultivarTotalReportSummaryButton) {
    this.rootView = rootView;
    this.cultivarTotalReportDetailsButton = cultivarTotalReportDetailsButton;
    this.cultivarTotalReportSummaryButton = cultivarTotalReportSummaryButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no container layout params and stays detached.
   */
  @NonNull
  public static FragmentCultivarTotalReportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true the parent must be non-null. The view is added only after
   * inflating with attachToRoot false, so bind always receives the layout root.
   */
  @NonNull
  public static FragmentCultivarTotalReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_cultivar_total_report, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCultivarTotalReportBinding bind(@NonNull View rootView) {
    int id;
    // If the details button is absent, id still holds its resource id at the break, so the message
    // names it even when the summary button is missing too.
    missingId: {
      id = R.id.cultivar_total_report_details_button;
      Button cultivarTotalReportDetailsButton = ViewBindings.findChildViewById(rootView, id);
      if (cultivarTotalReportDetailsButton == null) {
        break missingId;
      }

      id = R.id.cultivar_total_report_summary_button;
      Button cultivarTotalReportSummaryButton = ViewBindings.findChildViewById(rootView, id);
      if (cultivarTotalReportSummaryButton == null) {
        break missingId;
      }

      return new FragmentCultivarTotalReportBinding((LinearLayout) rootView,
          cultivarTotalReportDetailsButton, cultivarTotalReportSummaryButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

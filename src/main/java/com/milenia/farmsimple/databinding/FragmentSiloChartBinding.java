/*
 * Holds typed references to the silo chart layout: a BarChart from the MPAndroidChart library, a
 * ticket RecyclerView, capacity and total labels, and a view named chartTypeButton that is typed
 * as a TextView. inflate creates R.layout.fragment_silo_chart and delegates to bind. bind resolves
 * each child ID in order and throws a NullPointerException naming the first missing one. The root
 * ScrollView is exposed twice, through getRoot and through siloChartContainer.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;
import com.github.mikephil.charting.charts.BarChart;

public final class FragmentSiloChartBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView capacityTextView;

  @NonNull
  public final TextView chartTypeButton;

  @NonNull
  public final BarChart siloChart;

  /**
   * Refers to the same ScrollView object as rootView, not to a nested view.
   */
  @NonNull
  public final ScrollView siloChartContainer;

  @NonNull
  public final RecyclerView siloChartTicketList;

  @NonNull
  public final LinearLayout siloChartView;

  @NonNull
  public final TextView totalTextView;

  private FragmentSiloChartBinding(@NonNull ScrollView rootView,
      @NonNull TextView capacityTextView, @NonNull TextView chartTypeButton,
      @NonNull BarChart siloChart, @NonNull ScrollView siloChartContainer,
      @NonNull RecyclerView siloChartTicketList, @NonNull LinearLayout siloChartView,
      @NonNull TextView totalTextView) {
    this.rootView = rootView;
    this.capacityTextView = capacityTextView;
    this.chartTypeButton = chartTypeButton;
    this.siloChart = siloChart;
    this.siloChartContainer = siloChartContainer;
    this.siloChartTicketList = siloChartTicketList;
    this.siloChartView = siloChartView;
    this.totalTextView = totalTextView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSiloChartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSiloChartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only supplies layout parameters. Adding to it is done afterwards by
    // hand, so the returned root is the ScrollView; a null parent with attachToParent true throws
    // a NullPointerException.
    View root = inflater.inflate(R.layout.fragment_silo_chart, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSiloChartBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.capacity_text_view;
      TextView capacityTextView = ViewBindings.findChildViewById(rootView, id);
      if (capacityTextView == null) {
        break missingId;
      }

      id = R.id.chartTypeButton;
      TextView chartTypeButton = ViewBindings.findChildViewById(rootView, id);
      if (chartTypeButton == null) {
        break missingId;
      }

      id = R.id.silo_chart;
      // The lookup is typed by the assignment target, so a view with this ID that is not a
      // BarChart fails with a ClassCastException rather than the missing-ID error.
      BarChart siloChart = ViewBindings.findChildViewById(rootView, id);
      if (siloChart == null) {
        break missingId;
      }

      // The root carries this ID, and findChildViewById searches only the root's descendants, so
      // the field is filled by casting the root itself. It can never be the reported missing ID,
      // and a root that is not a ScrollView fails here with a ClassCastException.
      ScrollView siloChartContainer = (ScrollView) rootView;

      id = R.id.silo_chart_ticket_list;
      RecyclerView siloChartTicketList = ViewBindings.findChildViewById(rootView, id);
      if (siloChartTicketList == null) {
        break missingId;
      }

      id = R.id.silo_chart_view;
      LinearLayout siloChartView = ViewBindings.findChildViewById(rootView, id);
      if (siloChartView == null) {
        break missingId;
      }

      id = R.id.total_text_view;
      TextView totalTextView = ViewBindings.findChildViewById(rootView, id);
      if (totalTextView == null) {
        break missingId;
      }

      return new FragmentSiloChartBinding((ScrollView) rootView, capacityTextView, chartTypeButton,
          siloChart, siloChartContainer, siloChartTicketList, siloChartView, totalTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

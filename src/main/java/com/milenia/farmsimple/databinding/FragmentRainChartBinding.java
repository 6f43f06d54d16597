/*
 * Holds typed references to the bar chart and the two text views in the fragment_rain_chart
 * layout, whose root must be a LinearLayout. inflate builds the tree and calls bind, which looks
 * up the three views in order and throws if any is absent, so a returned holder has every child
 * field set to a found view.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;
import com.github.mikephil.charting.charts.BarChart;

public final class FragmentRainChartBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BarChart rainChart;

  @NonNull
  public final TextView totalTextView;

  @NonNull
  public final TextView yearTextView;

  private FragmentRainChartBinding(@NonNull LinearLayout rootView, @NonNull BarChart rainChart,
      @NonNull TextView totalTextView, @NonNull TextView yearTextView) {
    this.rootView = rootView;
    this.rainChart = rainChart;
    this.totalTextView = totalTextView;
    this.yearTextView = yearTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRainChartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRainChartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that bind receives the layout's own root. addView then
    // attaches it when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_rain_chart, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRainChartBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookups run chart first, then the total and year labels, so if both labels were absent the
      // message would name total_text_view.
      id = R.id.rain_chart;
      BarChart rainChart = ViewBindings.findChildViewById(rootView, id);
      if (rainChart == null) {
        break missingId;
      }

      id = R.id.total_text_view;
      TextView totalTextView = ViewBindings.findChildViewById(rootView, id);
      if (totalTextView == null) {
        break missingId;
      }

      id = R.id.year_text_view;
      TextView yearTextView = ViewBindings.findChildViewById(rootView, id);
      if (yearTextView == null) {
        break missingId;
      }

      // The LinearLayout cast happens only after all three lookups, so a missing view is reported
      // before a wrong root type surfaces as ClassCastException here.
      return new FragmentRainChartBinding((LinearLayout) rootView, rainChart, totalTextView,
          yearTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Finds the views of the fragment_history layout once and keeps them in final fields, so callers
 * reach them without further lookups. inflate builds the layout and hands its root to bind; bind
 * looks up each required child by id and either returns a complete binding or throws, naming the
 * first id it could not find. The root is always taken as a ScrollView.
 */
package com.sellarix.paltoscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.sellarix.paltoscan.R;
import com.google.android.material.card.MaterialCardView;

/**
 * Holds the root ScrollView of fragment_history and its eight required children; bind throws rather
 * than leave any of them null.
 */
public final class FragmentHistoryBinding implements ViewBinding {
  /**
   * The layout root that getRoot returns; every other field is a child that bind found below it.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final BarChart barChart;

  @NonNull
  public final Button btnExportHistory;

  @NonNull
  public final Button btndeleteallhistory;

  @NonNull
  public final MaterialCardView cardBarChart;

  @NonNull
  public final MaterialCardView cardPieChart;

  @NonNull
  public final TextView noHistoryTextView;

  @NonNull
  public final PieChart pieChart;

  @NonNull
  public final RecyclerView recyclerViewHistory;

  /**
   * Private, so an instance only comes from bind, after every view was found.
   */
  private FragmentHistoryBinding(@NonNull ScrollView rootView, @NonNull BarChart barChart,
      @NonNull Button btnExportHistory, @NonNull Button btndeleteallhistory,
      @NonNull MaterialCardView cardBarChart, @NonNull MaterialCardView cardPieChart,
      @NonNull TextView noHistoryTextView, @NonNull PieChart pieChart,
      @NonNull RecyclerView recyclerViewHistory) {
    this.rootView = rootView;
    this.barChart = barChart;
    this.btnExportHistory = btnExportHistory;
    this.btndeleteallhistory = btndeleteallhistory;
    this.cardBarChart = cardBarChart;
    this.cardPieChart = cardPieChart;
    this.noHistoryTextView = noHistoryTextView;
    this.pieChart = pieChart;
    this.recyclerViewHistory = recyclerViewHistory;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the view gets no layout params from a container and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the parent's layout params still apply; attaching, when
    // asked, is a separate addView.
    View root = inflater.inflate(R.layout.fragment_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHistoryBinding bind(@NonNull View rootView) {
    int id;
    // A labeled block: any missing view breaks out of it, skipping the constructor and falling
    // through to the throw below.
    missingId: {
      // id is set before each lookup, so after a break it still holds the id that failed.
      id = R.id.barChart;
      BarChart barChart = ViewBindings.findChildViewById(rootView, id);
      if (barChart == null) {
        break missingId;
      }

      id = R.id.btnExportHistory;
      Button btnExportHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnExportHistory == null) {
        break missingId;
      }

      id = R.id.btndeleteallhistory;
      Button btndeleteallhistory = ViewBindings.findChildViewById(rootView, id);
      if (btndeleteallhistory == null) {
        break missingId;
      }

      id = R.id.cardBarChart;
      MaterialCardView cardBarChart = ViewBindings.findChildViewById(rootView, id);
      if (cardBarChart == null) {
        break missingId;
      }

      id = R.id.cardPieChart;
      MaterialCardView cardPieChart = ViewBindings.findChildViewById(rootView, id);
      if (cardPieChart == null) {
        break missingId;
      }

      id = R.id.noHistoryTextView;
      TextView noHistoryTextView = ViewBindings.findChildViewById(rootView, id);
      if (noHistoryTextView == null) {
        break missingId;
      }

      id = R.id.pieChart;
      PieChart pieChart = ViewBindings.findChildViewById(rootView, id);
      if (pieChart == null) {
        break missingId;
      }

      id = R.id.recyclerViewHistory;
      RecyclerView recyclerViewHistory = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewHistory == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a ScrollView.
      return new FragmentHistoryBinding((ScrollView) rootView, barChart, btnExportHistory,
          btndeleteallhistory, cardBarChart, cardPieChart, noHistoryTextView, pieChart,
          recyclerViewHistory);
    }
    // getResourceName gives the full name, such as com.sellarix.paltoscan:id/pieChart when the pie
    // chart is the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

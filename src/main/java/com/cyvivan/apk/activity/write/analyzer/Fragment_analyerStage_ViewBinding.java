/*
 * Looks up six views of Fragment_analyerStage by id in the inflated layout and assigns them to its
 * fields: a bar chart, a line chart, three buttons and a list view. unbind sets every one of those
 * fields back to null. The binding keeps its target only until unbind, so the fragment must not
 * touch these fields after unbinding.
 */
package com.cyvivan.apk.activity.write.analyzer;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.StableBarChart;
import com.cyvivan.apk.activity.view.StableLineChart;

public class Fragment_analyerStage_ViewBinding implements Unbinder {
  private Fragment_analyerStage target;

  @UiThread
  public Fragment_analyerStage_ViewBinding(Fragment_analyerStage target, View source) {
    this.target = target;

    // The description string names the field in the error that is raised if the view is missing or
    // has another type.
    target.barChart = Utils.findRequiredViewAsType(source, R.id.w_analyer_stage_barchart, "field 'barChart'", StableBarChart.class);
    target.linechart = Utils.findRequiredViewAsType(source, R.id.w_analyer_stage_linechart, "field 'linechart'", StableLineChart.class);
    target.showInArticleBtn = Utils.findRequiredViewAsType(source, R.id.w_analyer_stage_showInArticleBtn, "field 'showInArticleBtn'", Button.class);
    target.showAllBtn = Utils.findRequiredViewAsType(source, R.id.w_analyer_stage_showAllBtn, "field 'showAllBtn'", Button.class);
    target.showAddUpBtn = Utils.findRequiredViewAsType(source, R.id.w_analyer_stage_showAddUpBtn, "field 'showAddUpBtn'", Button.class);
    target.stageListview = Utils.findRequiredViewAsType(source, R.id.w_analyer_stage_listview, "field 'stageListview'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Fragment_analyerStage target = this.target;
    // Clearing target on the first unbind makes a second call throw instead of clearing the fields
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.barChart = null;
    target.linechart = null;
    target.showInArticleBtn = null;
    target.showAllBtn = null;
    target.showAddUpBtn = null;
    target.stageListview = null;
  }
}

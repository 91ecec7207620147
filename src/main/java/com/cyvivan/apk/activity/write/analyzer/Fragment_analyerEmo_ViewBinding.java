/*
 * Binds three views of the emotion analysis layout to a fragment: the constructor looks up the
 * line chart, list view and explanation text by id, each required and checked for its type, and
 * stores them in the target's fields. unbind clears those fields and drops the target, so the
 * object works for one bind and one unbind.
 */
package com.cyvivan.apk.activity.write.analyzer;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.StableLineChart;

public class Fragment_analyerEmo_ViewBinding implements Unbinder {
  private Fragment_analyerEmo target;

  @UiThread
  public Fragment_analyerEmo_ViewBinding(Fragment_analyerEmo target, View source) {
    this.target = target;

    target.linechart = Utils.findRequiredViewAsType(source, R.id.w_analyer_emo_linechart, "field 'linechart'", StableLineChart.class);
    target.emoListview = Utils.findRequiredViewAsType(source, R.id.w_analyer_emo_listview, "field 'emoListview'", ListView.class);
    target.emoExplainTV = Utils.findRequiredViewAsType(source, R.id.w_analyer_emo_explainTV, "field 'emoExplainTV'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Fragment_analyerEmo target = this.target;
    // A second unbind finds target already null and throws, which keeps a cleared binding from
    // being used again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.linechart = null;
    target.emoListview = null;
    target.emoExplainTV = null;
  }
}

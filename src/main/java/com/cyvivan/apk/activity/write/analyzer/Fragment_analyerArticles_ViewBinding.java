/*
 * Looks up the chart and list views by id in the given root view and assigns them to the
 * fragment's fields; unbind clears those fields again.
 */
package com.cyvivan.apk.activity.write.analyzer;

import android.view.View;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.StableBarChart;

public class Fragment_analyerArticles_ViewBinding implements Unbinder {
    private Fragment_analyerArticles target;

    @UiThread
    public Fragment_analyerArticles_ViewBinding(Fragment_analyerArticles target, View source) {
        this.target = target;
        // The lookup throws if a view with this id is missing or has the wrong type.
        target.chart = Utils.findRequiredViewAsType(source, R.id.w_analyer_article_barchart, "field 'chart'", StableBarChart.class);
        target.articleListview = Utils.findRequiredViewAsType(source, R.id.w_analyer_article_listview, "field 'articleListview'", ListView.class);
    }

    @Override // butterknife.Unbinder
    @CallSuper
    public void unbind() {
        Fragment_analyerArticles target2 = this.target;
        // A second unbind call throws, because the first one sets target to null.
        if (target2 == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        // Nulls the view fields so the fragment holds no references to the destroyed views.
        target2.chart = null;
        target2.articleListview = null;
    }
}

/*
 * Connects ActivityWritingStats to its layout by looking up five required views by id and
 * assigning them to its fields, and clears those fields again on unbind.
 */
package com.cyvivan.apk.activity.write;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

/**
 * 码字速度界面视图绑定。
 */
public class ActivityWritingStats_ViewBinding implements Unbinder {

    private ActivityWritingStats target;

    @UiThread
    public ActivityWritingStats_ViewBinding(ActivityWritingStats target) {
        // Without a source view, the lookups search the activity window's decor view.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ActivityWritingStats_ViewBinding(ActivityWritingStats target, View source) {
        this.target = target;

        target.titleTV = Utils.findRequiredViewAsType(source, R.id.writing_stats_title, "field 'titleTV'", TextView.class);
        target.helpBtn = Utils.findRequiredViewAsType(source, R.id.writing_stats_help, "field 'helpBtn'", Button.class);
        target.summaryTV = Utils.findRequiredViewAsType(source, R.id.writing_stats_summary, "field 'summaryTV'", TextView.class);
        target.chartContainer = Utils.findRequiredViewAsType(source, R.id.writing_stats_chart_container, "field 'chartContainer'", FrameLayout.class);
        target.statsListView = Utils.findRequiredViewAsType(source, R.id.writing_stats_list, "field 'statsListView'", ListView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ActivityWritingStats target = this.target;
        // The target is nulled on the first unbind, so a second call throws instead of clearing
        // fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.titleTV = null;
        target.helpBtn = null;
        target.summaryTV = null;
        target.chartContainer = null;
        target.statsListView = null;
    }
}

/*
 * Butter Knife binding for Activity_generator: the constructor finds the view pager by id under
 * the given root and stores it in the activity's pager field. The one-argument form uses the
 * window's decor view as that root, and unbind nulls the field again.
 */
package com.cyvivan.apk.activity.write.generator;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class Activity_generator_ViewBinding
implements Unbinder {
    private Activity_generator target;

    @UiThread
    public Activity_generator_ViewBinding(Activity_generator target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public Activity_generator_ViewBinding(Activity_generator target, View source) {
        this.target = target;
        // Throws if the layout has no view with this id or if it is not a ViewPager.
        target.pager = Utils.findRequiredViewAsType(source, R.id.generator_view_pager, "field 'pager'", ViewPager.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        Activity_generator target = this.target;
        if (target == null) {
            // target is cleared on the first unbind, so a second call always lands here.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.pager = null;
    }
}

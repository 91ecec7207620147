/*
 * Butter Knife binding for Fragment_gen_page: the constructor finds the two TagFlowLayouts and the
 * separator LinearLayout under the inflated view and stores them in the fragment's fields. unbind
 * sets those fields to null again, so the fragment must null-check them before use.
 */
package com.cyvivan.apk.activity.write.generator;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.zhy.view.flowlayout.TagFlowLayout;

public class Fragment_gen_page_ViewBinding
implements Unbinder {
    private Fragment_gen_page target;

    @UiThread
    public Fragment_gen_page_ViewBinding(Fragment_gen_page target, View source) {
        this.target = target;
        // Each lookup throws if the id is missing from the layout or the view has another type.
        target.topMenuLayout = Utils.findRequiredViewAsType(source, R.id.generator_flowlayout_menu, "field 'topMenuLayout'", TagFlowLayout.class);
        target.nameTagLayout = Utils.findRequiredViewAsType(source, R.id.generator_name_tag, "field 'nameTagLayout'", TagFlowLayout.class);
        target.topLine = Utils.findRequiredViewAsType(source, R.id.generator_line_split, "field 'topLine'", LinearLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        Fragment_gen_page target = this.target;
        if (target == null) {
            // A second unbind always throws; Fragment_gen_page avoids it with its unbound flag and
            // by nulling its unbinder.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.topMenuLayout = null;
        target.nameTagLayout = null;
        target.topLine = null;
    }
}

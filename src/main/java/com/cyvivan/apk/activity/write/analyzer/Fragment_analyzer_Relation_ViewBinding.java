/*
 * Connects the fragment's three view fields to views found by id in the inflated root, and clears
 * them again on unbind. Each lookup is required, so a missing id or a view of the wrong type fails
 * at bind time instead of leaving a field null.
 */
package com.cyvivan.apk.activity.write.analyzer;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.relationship.RoleRelationshipView;

public class Fragment_analyzer_Relation_ViewBinding implements Unbinder {
    private Fragment_analyzer_Relation target;

    @UiThread
    public Fragment_analyzer_Relation_ViewBinding(Fragment_analyzer_Relation target, View source) {
        this.target = target;

        target.canvas = Utils.findRequiredViewAsType(source, R.id.analyzer_role_relationship_canvas, "field 'canvas'", RoleRelationshipView.class);
        target.infoLB = Utils.findRequiredViewAsType(source, R.id.analyzer_role_relationship_info, "field 'infoLB'", TextView.class);
        target.emptyTipLB = Utils.findRequiredViewAsType(source, R.id.analyzer_role_relationship_empty_text, "field 'emptyTipLB'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        Fragment_analyzer_Relation target1 = target;
        if (target1 == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clearing target before the fields makes a second unbind call reach the exception above.
        target = null;

        target1.canvas = null;
        target1.infoLB = null;
        target1.emptyTipLB = null;
    }
}

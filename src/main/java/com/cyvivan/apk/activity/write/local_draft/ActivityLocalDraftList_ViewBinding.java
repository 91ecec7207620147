/*
 * Butter Knife view binding for ActivityLocalDraftList: it resolves eleven view fields by ID (text
 * views, a RecyclerView, a horizontal scroll view and two LinearLayouts) from the decor view or a
 * given root. The fields are assigned at construction and set back to null on unbind.
 */
package com.cyvivan.apk.activity.write.local_draft;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class ActivityLocalDraftList_ViewBinding implements Unbinder {

    private ActivityLocalDraftList target;

    @UiThread
    public ActivityLocalDraftList_ViewBinding(ActivityLocalDraftList target) {
        // Searches the whole window, so the layout must be in place before the binding is created.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ActivityLocalDraftList_ViewBinding(ActivityLocalDraftList target, View source) {
        this.target = target;

        // Every lookup is required: a missing ID or a view of the wrong type fails here, naming
        // the field, rather than later on use.
        target.storageInfoTV = Utils.findRequiredViewAsType(source, R.id.local_draft_storage_info, "field 'storageInfoTV'",
                TextView.class);
        target.ownerTitleTV = Utils.findRequiredViewAsType(source, R.id.local_draft_owner_title, "field 'ownerTitleTV'",
                TextView.class);
        target.emergencyTitleTV = Utils.findRequiredViewAsType(source, R.id.local_draft_emergency_title, "field 'emergencyTitleTV'",
                TextView.class);
        target.externalBackupStatusTV = Utils.findRequiredViewAsType(source, R.id.local_draft_external_backup_status, "field 'externalBackupStatusTV'",
                TextView.class);
        target.syncProgressTV = Utils.findRequiredViewAsType(source, R.id.local_draft_sync_progress, "field 'syncProgressTV'",
                TextView.class);
        // clearBtn is bound as a TextView, so the layout's view with this ID must be a TextView or
        // a subclass of it.
        target.clearBtn = Utils.findRequiredViewAsType(source, R.id.local_draft_clear_btn, "field 'clearBtn'",
                TextView.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.local_draft_recycler, "field 'recyclerView'",
                RecyclerView.class);
        target.emptyTV = Utils.findRequiredViewAsType(source, R.id.local_draft_empty, "field 'emptyTV'",
                TextView.class);
        // Three lookups for the indicator IDs: one HorizontalScrollView and two LinearLayouts.
        target.menuHSV = Utils.findRequiredViewAsType(source, R.id.local_draft_indicator_sv, "field 'menuHSV'",
                HorizontalScrollView.class);
        target.classifyMenuCVLayout = Utils.findRequiredViewAsType(source, R.id.local_draft_indicator_layout, "field 'classifyMenuCVLayout'",
                LinearLayout.class);
        target.menuCV = Utils.findRequiredViewAsType(source, R.id.local_draft_indicator_ll, "field 'menuCV'",
                LinearLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        // Unbinding twice throws IllegalStateException, because target is nulled on the first
        // call.
        ActivityLocalDraftList target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // All eleven fields are set to null, so code in the list activity must not use them after
        // unbind.
        target.storageInfoTV = null;
        target.ownerTitleTV = null;
        target.emergencyTitleTV = null;
        target.externalBackupStatusTV = null;
        target.syncProgressTV = null;
        target.clearBtn = null;
        target.recyclerView = null;
        target.emptyTV = null;
        target.menuHSV = null;
        target.classifyMenuCVLayout = null;
        target.menuCV = null;
    }
}

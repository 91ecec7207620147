/*
 * Handles the two buttons of the confirm popup shown when a classify is renamed to an empty name.
 * Cancel closes the popup. Confirm clears the tag on every note in the list and marks each one
 * dirty, switches the activity to the given classify, refreshes and syncs, then closes both the
 * popup and the rename dialog.
 */
package com.cyvivan.apk.activity.write;

import android.view.View;

import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.inspirations;

import java.util.List;

/**
 * 删除分类——确认回调
 */
class ClassifyDeleteListener implements View.OnClickListener {
    final Activity_inspiration activity;
    final List list;
    final String content2;

    ClassifyDeleteListener(Activity_inspiration activity, List list, String content2) {
        this.activity = activity;
        this.list = list;
        this.content2 = content2;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.pop_commit_cancel:
                this.activity.mPopCommitWin.dismiss();
                break;
            case R.id.pop_commit_commit:
                for (inspirations model : (List<inspirations>) this.list) {
                    model.setParent_uuid("");
                    DataSyncManager.getInstance().updateDirtyModel(model, false);
                }
                // content2 is the empty name passed in by renameClassify, so the activity returns
                // to the unfiltered view.
                this.activity.setCurrentClassify(this.content2);
                this.activity.refreshList();
                DataSyncManager.getInstance().startSync();
                this.activity.mPopCommitWin.dismiss();
                this.activity.inputFragment.dismiss();
                break;
        }
    }
}

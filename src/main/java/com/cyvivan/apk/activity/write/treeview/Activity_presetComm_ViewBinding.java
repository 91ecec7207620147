/*
 * Links the activity's five bound view fields to views found by id under a source view, and clears
 * those fields again on unbind.
 */
package com.cyvivan.apk.activity.write.treeview;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class Activity_presetComm_ViewBinding implements Unbinder {
  private Activity_presetComm target;

  @UiThread
  public Activity_presetComm_ViewBinding(Activity_presetComm target) {
    // Uses the window's decor view as the source, so the layout holding these ids must already be
    // set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Activity_presetComm_ViewBinding(Activity_presetComm target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or belongs to another view type, and the quoted text
    // names the field in that error.
    target.helpBtn = Utils.findRequiredViewAsType(source, R.id.node_preset_story_btn_help, "field 'helpBtn'", Button.class);
    target.closeBtn = Utils.findRequiredViewAsType(source, R.id.node_preset_story_btn_close, "field 'closeBtn'", Button.class);
    target.nodePresetStoryTopLl = Utils.findRequiredViewAsType(source, R.id.node_preset_story_top_ll, "field 'nodePresetStoryTopLl'", LinearLayout.class);
    target.storyRecyclerView = Utils.findRequiredViewAsType(source, R.id.node_preset_story_rv, "field 'storyRecyclerView'", RecyclerView.class);
    target.commitBtn = Utils.findRequiredViewAsType(source, R.id.node_preset_story_btn_commit, "field 'commitBtn'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Activity_presetComm target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a second unbind call fail with the exception above.
    this.target = null;

    target.helpBtn = null;
    target.closeBtn = null;
    target.nodePresetStoryTopLl = null;
    target.storyRecyclerView = null;
    target.commitBtn = null;
  }
}

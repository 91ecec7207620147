/*
 * Fills the fragment's three view fields by looking up their ids in the inflated layout, and
 * unbind clears those fields again. ButterKnife.bind in the fragment creates this binding and
 * returns it as the Unbinder.
 */
package com.cyvivan.apk.activity.view;

import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class PopSetTextSizeFragment_ViewBinding implements Unbinder {
  private PopSetTextSizeFragment target;

  @UiThread
  public PopSetTextSizeFragment_ViewBinding(PopSetTextSizeFragment target, View source) {
    this.target = target;

    // A required lookup throws if the id is missing from the layout or the view has another type,
    // so the layout and these fields must stay in step.
    target.intro = Utils.findRequiredViewAsType(source, R.id.pop_set_text_size_intro, "field 'intro'", TextView.class);
    target.sizeSeekBar = Utils.findRequiredViewAsType(source, R.id.pop_set_text_size_seekBar, "field 'sizeSeekBar'", SeekBar.class);
    target.commitBtn = Utils.findRequiredViewAsType(source, R.id.pop_set_text_size_commit, "field 'commitBtn'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PopSetTextSizeFragment target = this.target;
    // target is nulled on the first call, so a second unbind is refused here rather than clearing
    // fields twice.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.intro = null;
    target.sizeSeekBar = null;
    target.commitBtn = null;
  }
}

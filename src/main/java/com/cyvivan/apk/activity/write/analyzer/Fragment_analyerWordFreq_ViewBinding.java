/*
 * Binds cloudView and wordListview of Fragment_analyerWordFreq to the views found by id in the
 * inflated layout, and unbind sets both fields back to null. The fragment's cloud handler checks
 * cloudView for null, so once unbind has run a pending cloud step stops and closes the dialog
 * instead of adding a word.
 */
package com.cyvivan.apk.activity.write.analyzer;

import android.view.View;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.WordCloudView;

public class Fragment_analyerWordFreq_ViewBinding implements Unbinder {
  private Fragment_analyerWordFreq target;

  @UiThread
  public Fragment_analyerWordFreq_ViewBinding(Fragment_analyerWordFreq target, View source) {
    this.target = target;

    target.cloudView = Utils.findRequiredViewAsType(source, R.id.w_analyer_wordfreq_cloudview, "field 'cloudView'", WordCloudView.class);
    target.wordListview = Utils.findRequiredViewAsType(source, R.id.w_wordfreq_listview, "field 'wordListview'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Fragment_analyerWordFreq target = this.target;
    // The first unbind clears target, so any later call throws instead of clearing the fields
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cloudView = null;
    target.wordListview = null;
  }
}

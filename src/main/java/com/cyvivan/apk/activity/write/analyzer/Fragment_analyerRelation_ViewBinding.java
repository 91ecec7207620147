/*
 * Finds seven views by id inside a source view and stores each one, checked against its widget
 * type, into the matching field of a Fragment_analyerRelation; unbind later sets those same fields
 * back to null. Every lookup happens in the constructor, so source must already contain every id.
 * ButterKnife's Utils.findRequiredViewAsType throws when a view is missing or has another type,
 * and its message names the field. The target reference also acts as a one-time flag for unbind.
 */
package com.cyvivan.apk.activity.write.analyzer;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.RelationGraphSurfaceView;

public class Fragment_analyerRelation_ViewBinding implements Unbinder {
  /**
   * The fragment whose fields get filled. It is null after unbind, which is how a second unbind is
   * detected.
   */
  private Fragment_analyerRelation target;

  @UiThread
  public Fragment_analyerRelation_ViewBinding(Fragment_analyerRelation target, View source) {
    this.target = target;

    target.relationlistview = Utils.findRequiredViewAsType(source, R.id.w_analyer_relationlistview, "field 'relationlistview'", ListView.class);
    target.explainTV = Utils.findRequiredViewAsType(source, R.id.w_analyer_explainTV, "field 'explainTV'", TextView.class);
    target.unfoldBtn = Utils.findRequiredViewAsType(source, R.id.w_analyer_unfold_ll, "field 'unfoldBtn'", LinearLayout.class);
    target.unfoldImg = Utils.findRequiredViewAsType(source, R.id.w_analyer_unfold_img, "field 'unfoldImg'", ImageView.class);
    target.canvasView = Utils.findRequiredViewAsType(source, R.id.w_analyer_relationGraphic, "field 'canvasView'", RelationGraphSurfaceView.class);
    target.graphicFrameLayout = Utils.findRequiredViewAsType(source, R.id.w_analyer_graphic_frameLayout, "field 'graphicFrameLayout'", RelativeLayout.class);
    target.shareBtn = Utils.findRequiredViewAsType(source, R.id.w_analyer_graphic_shareBtn, "field 'shareBtn'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Fragment_analyerRelation target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are nulled, so a repeated call fails at the check above.
    this.target = null;

    target.relationlistview = null;
    target.explainTV = null;
    target.unfoldBtn = null;
    target.unfoldImg = null;
    target.canvasView = null;
    target.graphicFrameLayout = null;
    target.shareBtn = null;
  }
}

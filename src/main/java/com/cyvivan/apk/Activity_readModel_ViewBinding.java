/*
 * Binds Activity_readModel's view fields by finding each required view by id under a root view,
 * and routes clicks on three buttons to the activity's onViewClicked through debouncing listeners.
 * The one-argument constructor uses the window's decor view as that root, so the activity's layout
 * must already be inflated; a missing id or a wrong view type makes ButterKnife's Utils throw
 * during binding. unbind reverses the work by nulling every bound field on the activity and
 * detaching the three click listeners, and it can run only once.
 */
package com.cyvivan.apk;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class Activity_readModel_ViewBinding implements Unbinder {
  /**
   * Cleared in unbind; a null value is what marks the bindings as already released, so a second
   * unbind throws.
   */
  private Activity_readModel target;

  /**
   * The three clickable views are kept separately from the activity fields so unbind can still
   * detach their listeners after those fields have been nulled.
   */
  private View addSizeView;

  private View subSizeView;

  private View outlineView;

  @UiThread
  public Activity_readModel_ViewBinding(Activity_readModel target) {
    // Delegates to the two-argument constructor, looking views up under the whole window rather
    // than under a particular content view.
    this(target, target.getWindow().getDecorView());
  }

  @CallSuper
  @Override
  public void unbind() {
    // The field is copied to a local and cleared first, so the target can still be used below
    // while a repeat call already sees null and fails fast.
    Activity_readModel target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.readmodelBookTitle = null;
    target.readmodelArticleTitle = null;
    target.readmodelArticleTitleRow = null;
    target.readmodelArticleFullscreenExit = null;
    target.readmodelTitleTextaddsize = null;
    target.readmodelTitleTextsubsize = null;
    target.readmodelTitleOutline = null;
    target.readmodelTitleBg = null;
    target.readmodelBgImg = null;
    target.readmodelTopMenu = null;
    target.readmodelListView = null;
    target.readmodelViewPager = null;
    target.readmodelBottomMenu = null;
    target.readmodelOutlineListView = null;

    // The anonymous listeners capture the activity, so removing them stops these views from
    // holding on to it after unbinding.
    addSizeView.setOnClickListener(null);
    addSizeView = null;
    subSizeView.setOnClickListener(null);
    subSizeView = null;
    outlineView.setOnClickListener(null);
    outlineView = null;
  }

  @UiThread
  public Activity_readModel_ViewBinding(Activity_readModel target, View view) {
    this.target = target;

    target.readmodelBookTitle = Utils.findRequiredViewAsType(view, R.id.readmodel_book_title, "field 'readmodelBookTitle'", TextView.class);
    target.readmodelArticleTitle = Utils.findRequiredViewAsType(view, R.id.readmodel_article_title, "field 'readmodelArticleTitle'", TextView.class);
    target.readmodelArticleTitleRow = Utils.findRequiredViewAsType(view, R.id.readmodel_article_title_row, "field 'readmodelArticleTitleRow'", FrameLayout.class);
    target.readmodelArticleFullscreenExit = Utils.findRequiredViewAsType(view, R.id.readmodel_article_fullscreen_exit, "field 'readmodelArticleFullscreenExit'", ImageView.class);
    View view2;
    // The lookup and the cast are split because this single view is needed both as the typed field
    // and as the owner of the click listener; the description also names the handler for the error
    // message.
    view2 = Utils.findRequiredView(view, R.id.readmodel_title_textaddsize, "field 'readmodelTitleTextaddsize' and method 'onViewClicked'");
    target.readmodelTitleTextaddsize = Utils.castView(view2, R.id.readmodel_title_textaddsize, "field 'readmodelTitleTextaddsize'", Button.class);
    addSizeView = view2;
    // The debouncing listener ignores rapid repeat clicks, so a quick double tap on a size button
    // is handled once.
    view2.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // All three buttons call the same handler and pass the clicked view, so the handler has to
        // tell them apart by view id.
        target.onViewClicked(p0);
      }
    });
    view2 = Utils.findRequiredView(view, R.id.readmodel_title_textsubsize, "field 'readmodelTitleTextsubsize' and method 'onViewClicked'");
    target.readmodelTitleTextsubsize = Utils.castView(view2, R.id.readmodel_title_textsubsize, "field 'readmodelTitleTextsubsize'", Button.class);
    subSizeView = view2;
    view2.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view2 = Utils.findRequiredView(view, R.id.readmodel_title_outline, "field 'readmodelTitleOutline' and method 'onViewClicked'");
    target.readmodelTitleOutline = Utils.castView(view2, R.id.readmodel_title_outline, "field 'readmodelTitleOutline'", Button.class);
    outlineView = view2;
    view2.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // The remaining views only need a typed lookup because no click handling is attached to them.
    target.readmodelTitleBg = Utils.findRequiredViewAsType(view, R.id.readmodel_title_bg, "field 'readmodelTitleBg'", ImageButton.class);
    target.readmodelBgImg = Utils.findRequiredViewAsType(view, R.id.readmodel_bg_img, "field 'readmodelBgImg'", ImageView.class);
    target.readmodelTopMenu = Utils.findRequiredViewAsType(view, R.id.readmodel_top_menu, "field 'readmodelTopMenu'", LinearLayout.class);
    target.readmodelListView = Utils.findRequiredViewAsType(view, R.id.readmodel_list_view, "field 'readmodelListView'", ListView.class);
    target.readmodelViewPager = Utils.findRequiredViewAsType(view, R.id.readmodel_view_pager, "field 'readmodelViewPager'", ViewPager.class);
    target.readmodelBottomMenu = Utils.findRequiredViewAsType(view, R.id.readmodel_bottom_menu, "field 'readmodelBottomMenu'", LinearLayout.class);
    target.readmodelOutlineListView = Utils.findRequiredViewAsType(view, R.id.readmodel_outline_list_view, "field 'readmodelOutlineListView'", ListView.class);
  }
  }

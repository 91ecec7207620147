/*
 * Binds the views of a Fragment_writing layout to that fragment's fields and sends clicks on the
 * quick-menu, r_btn2 and find-and-replace buttons to its onViewClicked method. The constructor
 * looks up each view by resource id under the given root and casts it to the field's type. For
 * every view that gets a click listener it also keeps a private reference. unbind reverses the
 * work: it nulls the fragment's fields, detaches those listeners and drops the kept references. It
 * may run only once, because a second call throws IllegalStateException.
 */
package com.cyvivan.apk.activity.write;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.ArticleBodyET;
import com.cyvivan.apk.activity.view.GuestureHorizontalScrollView;

public class Fragment_writing_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields are filled in; unbind sets this to null, and that null is how a repeated
   * unbind is detected.
   */
  private Fragment_writing target;

  /**
   * The fields from here down hold each view that received a click listener, only so unbind can
   * remove it again; wWritingRBtn1 is bound without a listener and so has no entry among them.
   */
  private View wWritingQmBtn1View;

  private View wWritingQmBtn2View;

  private View wWritingQmBtn3View;

  private View wWritingQmBtn4View;

  private View wWritingQmBtn6View;

  private View wWritingQmBtn7View;

  private View wWritingQmBtn8View;

  private View wWritingQmBtn9View;

  private View wWritingRBtn2View;

  private View wWritingRpBtnSearchView;

  private View wWritingRpBtnFinishView;

  private View wWritingRpBtnPervWordView;

  private View wWritingRpBtnRpNowView;

  private View wWritingRpBtnRpAllView;

  private View wWritingRpBtnNextWordView;

  /**
   * Must run on the UI thread with source being the inflated root that contains every id used
   * below. A lookup that finds no view with the id throws an exception whose message carries the
   * description string, so the layout must provide all of them.
   */
  @UiThread
  public Fragment_writing_ViewBinding(Fragment_writing target, View source) {
    this.target = target;

    // Reused for each clickable widget: it is found untyped first so the same instance can be cast
    // into the fragment field, stored for unbind and given its listener.
    View view;
    target.wWritleSn = Utils.findRequiredViewAsType(source, R.id.w_writle_sn, "field 'wWritleSn'", TextView.class);
    target.articleTitle = Utils.findRequiredViewAsType(source, R.id.w_writing_title, "field 'articleTitle'", EditText.class);
    target.quickScrollDownBtn = Utils.findRequiredViewAsType(source, R.id.w_writing_quick_scroll_down, "field 'quickScrollDownBtn'", ImageButton.class);
    // articleBodyTV is cast to the app's ArticleBodyET type, so the element with id w_writing_body
    // must be that class or a subclass, or the cast fails with an exception.
    target.articleBodyTV = Utils.findRequiredViewAsType(source, R.id.w_writing_body, "field 'articleBodyTV'", ArticleBodyET.class);
    target.wWriteTotalWords = Utils.findRequiredViewAsType(source, R.id.w_write_total_words, "field 'wWriteTotalWords'", TextView.class);
    target.wWriteCloudBackup = Utils.findRequiredViewAsType(source, R.id.w_write_cloud_backup, "field 'wWriteCloudBackup'", TextView.class);
    target.wWriteLocalDraft = Utils.findRequiredViewAsType(source, R.id.w_write_local_draft, "field 'wWriteLocalDraft'", TextView.class);
    target.wWriteWritingSpeed = Utils.findRequiredViewAsType(source, R.id.w_write_writing_speed, "field 'wWriteWritingSpeed'", TextView.class);
    target.wWriteScrollview = Utils.findRequiredViewAsType(source, R.id.w_write_scrollview, "field 'wWriteScrollview'", ScrollView.class);
    target.wWritingQuickLayout = Utils.findRequiredViewAsType(source, R.id.w_writing_quick_layout, "field 'wWritingQuickLayout'", LinearLayout.class);
    target.wWriteCursor = Utils.findRequiredViewAsType(source, R.id.w_write_cursor, "field 'wWriteCursor'", ImageView.class);
    target.wWriteBg = Utils.findRequiredViewAsType(source, R.id.w_write_bg, "field 'wWriteBg'", ConstraintLayout.class);
    target.wWriteBottomContentLayout = Utils.findRequiredViewAsType(source, R.id.w_write_bottom_content_constraintLayout, "field 'wWriteBottomContentLayout'", ConstraintLayout.class);
    target.quickMenuView = Utils.findRequiredViewAsType(source, R.id.w_writing_quick_menu_ll, "field 'quickMenuView'", LinearLayout.class);
    // The description names both the field and onViewClicked, so a failed lookup reports that the
    // click handler needed this view too.
    view = Utils.findRequiredView(source, R.id.w_writing_qm_btn1, "field 'wWritingQmBtn1' and method 'onViewClicked'");
    target.wWritingQmBtn1 = Utils.castView(view, R.id.w_writing_qm_btn1, "field 'wWritingQmBtn1'", Button.class);
    wWritingQmBtn1View = view;
    // DebouncingOnClickListener suppresses repeated clicks in quick succession and then calls
    // doClick. Each listener here passes the clicked view on unchanged, so onViewClicked has to
    // tell the buttons apart by the view itself, for example by its id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.w_writing_qm_btn2, "field 'wWritingQmBtn2' and method 'onViewClicked'");
    target.wWritingQmBtn2 = Utils.castView(view, R.id.w_writing_qm_btn2, "field 'wWritingQmBtn2'", Button.class);
    wWritingQmBtn2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.w_writing_qm_btn3, "field 'wWritingQmBtn3' and method 'onViewClicked'");
    target.wWritingQmBtn3 = Utils.castView(view, R.id.w_writing_qm_btn3, "field 'wWritingQmBtn3'", Button.class);
    wWritingQmBtn3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.w_writing_qm_btn4, "field 'wWritingQmBtn4' and method 'onViewClicked'");
    target.wWritingQmBtn4 = Utils.castView(view, R.id.w_writing_qm_btn4, "field 'wWritingQmBtn4'", Button.class);
    wWritingQmBtn4View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.w_writing_qm_btn6, "field 'wWritingQmBtn6' and method 'onViewClicked'");
    target.wWritingQmBtn6 = Utils.castView(view, R.id.w_writing_qm_btn6, "field 'wWritingQmBtn6'", Button.class);
    wWritingQmBtn6View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.w_writing_qm_btn7, "field 'wWritingQmBtn7' and method 'onViewClicked'");
    target.wWritingQmBtn7 = Utils.castView(view, R.id.w_writing_qm_btn7, "field 'wWritingQmBtn7'", Button.class);
    wWritingQmBtn7View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.w_writing_qm_btn8, "field 'wWritingQmBtn8' and method 'onViewClicked'");
    target.wWritingQmBtn8 = Utils.castView(view, R.id.w_writing_qm_btn8, "field 'wWritingQmBtn8'", Button.class);
    wWritingQmBtn8View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.w_writing_qm_btn9, "field 'wWritingQmBtn9' and method 'onViewClicked'");
    target.wWritingQmBtn9 = Utils.castView(view, R.id.w_writing_qm_btn9, "field 'wWritingQmBtn9'", Button.class);
    wWritingQmBtn9View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // Cast to the app's GuestureHorizontalScrollView, so the element with this id must be of that
    // type.
    target.wWritingQuickMenuSv = Utils.findRequiredViewAsType(source, R.id.w_writing_quick_menu_sv, "field 'wWritingQuickMenuSv'", GuestureHorizontalScrollView.class);
    // Bound as a field only: unlike wWritingRBtn2 it gets no listener here, so its clicks reach
    // onViewClicked only if the fragment wires it up elsewhere.
    target.wWritingRBtn1 = Utils.findRequiredViewAsType(source, R.id.w_writing_r_btn1, "field 'wWritingRBtn1'", Button.class);
    view = Utils.findRequiredView(source, R.id.w_writing_r_btn2, "field 'wWritingRBtn2' and method 'onViewClicked'");
    target.wWritingRBtn2 = Utils.castView(view, R.id.w_writing_r_btn2, "field 'wWritingRBtn2'", Button.class);
    wWritingRBtn2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The find-and-replace text fields: id rp_et1 fills searchWordTF and rp_et2 fills
    // replaceWordTF, so swapping those ids in the layout would swap the roles of the two inputs.
    target.searchWordTF = Utils.findRequiredViewAsType(source, R.id.w_writing_rp_et1, "field 'searchWordTF'", EditText.class);
    target.replaceWordTF = Utils.findRequiredViewAsType(source, R.id.w_writing_rp_et2, "field 'replaceWordTF'", EditText.class);
    // The search, finish, pervWord, rpNow, rpAll and nextWord buttons all share the same
    // onViewClicked entry point, so adding a button here also means adding a branch for its id in
    // the fragment.
    view = Utils.findRequiredView(source, R.id.w_writing_rp_btn_search, "field 'wWritingRpBtnSearch' and method 'onViewClicked'");
    target.wWritingRpBtnSearch = Utils.castView(view, R.id.w_writing_rp_btn_search, "field 'wWritingRpBtnSearch'", Button.class);
    wWritingRpBtnSearchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.w_writing_rp_btn_finish, "field 'wWritingRpBtnFinish' and method 'onViewClicked'");
    target.wWritingRpBtnFinish = Utils.castView(view, R.id.w_writing_rp_btn_finish, "field 'wWritingRpBtnFinish'", Button.class);
    wWritingRpBtnFinishView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.w_writing_rp_btn_pervWord, "field 'wWritingRpBtnPervWord' and method 'onViewClicked'");
    target.wWritingRpBtnPervWord = Utils.castView(view, R.id.w_writing_rp_btn_pervWord, "field 'wWritingRpBtnPervWord'", Button.class);
    wWritingRpBtnPervWordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.w_writing_rp_btn_rpNow, "field 'wWritingRpBtnRpNow' and method 'onViewClicked'");
    target.wWritingRpBtnRpNow = Utils.castView(view, R.id.w_writing_rp_btn_rpNow, "field 'wWritingRpBtnRpNow'", Button.class);
    wWritingRpBtnRpNowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.w_writing_rp_btn_rpAll, "field 'wWritingRpBtnRpAll' and method 'onViewClicked'");
    target.wWritingRpBtnRpAll = Utils.castView(view, R.id.w_writing_rp_btn_rpAll, "field 'wWritingRpBtnRpAll'", Button.class);
    wWritingRpBtnRpAllView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.w_writing_rp_btn_nextWord, "field 'wWritingRpBtnNextWord' and method 'onViewClicked'");
    target.wWritingRpBtnNextWord = Utils.castView(view, R.id.w_writing_rp_btn_nextWord, "field 'wWritingRpBtnNextWord'", Button.class);
    wWritingRpBtnNextWordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The ids run opposite to the statement order: quickMenuFindAndReplace takes
    // w_writing_quick_menu_l_2 and quickMenuMark takes w_writing_quick_menu_l_1.
    target.quickMenuFindAndReplace = Utils.findRequiredViewAsType(source, R.id.w_writing_quick_menu_l_2, "field 'quickMenuFindAndReplace'", LinearLayout.class);
    target.quickMenuMark = Utils.findRequiredViewAsType(source, R.id.w_writing_quick_menu_l_1, "field 'quickMenuMark'", LinearLayout.class);
    target.searchTimesTV = Utils.findRequiredViewAsType(source, R.id.w_writing_search_times, "field 'searchTimesTV'", TextView.class);
  }

  /**
   * CallSuper requires any subclass override to call this. Copying target into a local and nulling
   * the field before any other work means a second call fails at the null check instead of
   * touching the fragment again.
   */
  @Override
  @CallSuper
  public void unbind() {
    Fragment_writing target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Drops the fragment's references to its views, so any code in the fragment that reads these
    // fields after unbind gets null.
    target.wWritleSn = null;
    target.articleTitle = null;
    target.quickScrollDownBtn = null;
    target.articleBodyTV = null;
    target.wWriteTotalWords = null;
    target.wWriteCloudBackup = null;
    target.wWriteLocalDraft = null;
    target.wWriteWritingSpeed = null;
    target.wWriteScrollview = null;
    target.wWritingQuickLayout = null;
    target.wWriteCursor = null;
    target.wWriteBg = null;
    target.wWriteBottomContentLayout = null;
    target.quickMenuView = null;
    target.wWritingQmBtn1 = null;
    target.wWritingQmBtn2 = null;
    target.wWritingQmBtn3 = null;
    target.wWritingQmBtn4 = null;
    target.wWritingQmBtn6 = null;
    target.wWritingQmBtn7 = null;
    target.wWritingQmBtn8 = null;
    target.wWritingQmBtn9 = null;
    target.wWritingQuickMenuSv = null;
    target.wWritingRBtn1 = null;
    target.wWritingRBtn2 = null;
    target.searchWordTF = null;
    target.replaceWordTF = null;
    target.wWritingRpBtnSearch = null;
    target.wWritingRpBtnFinish = null;
    target.wWritingRpBtnPervWord = null;
    target.wWritingRpBtnRpNow = null;
    target.wWritingRpBtnRpAll = null;
    target.wWritingRpBtnNextWord = null;
    target.quickMenuFindAndReplace = null;
    target.quickMenuMark = null;
    target.searchTimesTV = null;

    // Each listener must be detached while its kept reference is still set, since calling
    // setOnClickListener after the nulling would throw NullPointerException. Detaching matters
    // because every anonymous listener holds the target fragment, which would otherwise stay
    // reachable from the views.
    wWritingQmBtn1View.setOnClickListener(null);
    wWritingQmBtn1View = null;
    wWritingQmBtn2View.setOnClickListener(null);
    wWritingQmBtn2View = null;
    wWritingQmBtn3View.setOnClickListener(null);
    wWritingQmBtn3View = null;
    wWritingQmBtn4View.setOnClickListener(null);
    wWritingQmBtn4View = null;
    wWritingQmBtn6View.setOnClickListener(null);
    wWritingQmBtn6View = null;
    wWritingQmBtn7View.setOnClickListener(null);
    wWritingQmBtn7View = null;
    wWritingQmBtn8View.setOnClickListener(null);
    wWritingQmBtn8View = null;
    wWritingQmBtn9View.setOnClickListener(null);
    wWritingQmBtn9View = null;
    wWritingRBtn2View.setOnClickListener(null);
    wWritingRBtn2View = null;
    wWritingRpBtnSearchView.setOnClickListener(null);
    wWritingRpBtnSearchView = null;
    wWritingRpBtnFinishView.setOnClickListener(null);
    wWritingRpBtnFinishView = null;
    wWritingRpBtnPervWordView.setOnClickListener(null);
    wWritingRpBtnPervWordView = null;
    wWritingRpBtnRpNowView.setOnClickListener(null);
    wWritingRpBtnRpNowView = null;
    wWritingRpBtnRpAllView.setOnClickListener(null);
    wWritingRpBtnRpAllView = null;
    wWritingRpBtnNextWordView.setOnClickListener(null);
    wWritingRpBtnNextWordView = null;
  }
}

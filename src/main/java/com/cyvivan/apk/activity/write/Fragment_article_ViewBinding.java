/*
 * Binds Fragment_article's views to their layout views by id and releases them on unbind. These
 * cover the drag-sync list and its status row, the search and replace inputs, the result list and
 * count label, and the commit button. The only constructor takes an explicit source view, so the
 * caller passes the fragment's root view rather than a window. Each lookup throws, naming the
 * field, when the id is missing or the view is of another type.
 */
package com.cyvivan.apk.activity.write;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.DragSyncRecyclerView;

public class Fragment_article_ViewBinding implements Unbinder {
  private Fragment_article target;

  @UiThread
  public Fragment_article_ViewBinding(Fragment_article target, View source) {
    // Kept so that unbind can null the same fragment's fields later.
    this.target = target;

    target.articleRecyclerView = Utils.findRequiredViewAsType(source, R.id.w_article_recyclerView, "field 'articleRecyclerView'", DragSyncRecyclerView.class);
    target.dragSyncLL = Utils.findRequiredViewAsType(source, R.id.w_article_drag_sync_ll, "field 'dragSyncLL'", LinearLayout.class);
    target.dragSyncTitleTV = Utils.findRequiredViewAsType(source, R.id.w_article_drag_sync_title, "field 'dragSyncTitleTV'", TextView.class);
    target.dragSyncLoadingImg = Utils.findRequiredViewAsType(source, R.id.w_article_drag_sync_loading_img, "field 'dragSyncLoadingImg'", ImageView.class);
    // ReplaceTask reads searchInputTF and replaceInputTF directly, so both must be bound before it
    // runs.
    target.searchInputTF = Utils.findRequiredViewAsType(source, R.id.w_article_book_search, "field 'searchInputTF'", EditText.class);
    target.replaceInputTF = Utils.findRequiredViewAsType(source, R.id.w_article_book_replace_2, "field 'replaceInputTF'", EditText.class);
    target.replaceContentView = Utils.findRequiredViewAsType(source, R.id.w_article_book_replace_ll, "field 'replaceContentView'", LinearLayout.class);
    target.searchClearBtn = Utils.findRequiredViewAsType(source, R.id.w_article_book_search_clean, "field 'searchClearBtn'", ImageButton.class);
    target.searchLineView = Utils.findRequiredViewAsType(source, R.id.w_article_book_search_line, "field 'searchLineView'", LinearLayout.class);
    target.searchResultTB = Utils.findRequiredViewAsType(source, R.id.w_article_search_result_listview, "field 'searchResultTB'", ListView.class);
    target.searchResultCountLB = Utils.findRequiredViewAsType(source, R.id.w_article_book_search_result_info, "field 'searchResultCountLB'", TextView.class);
    target.commitBtn = Utils.findRequiredViewAsType(source, R.id.w_article_commit_btn, "field 'commitBtn'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Fragment_article target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping target first makes a second unbind throw instead of silently repeating.
    this.target = null;

    target.articleRecyclerView = null;
    target.dragSyncLL = null;
    target.dragSyncTitleTV = null;
    target.dragSyncLoadingImg = null;
    target.searchInputTF = null;
    target.replaceInputTF = null;
    target.replaceContentView = null;
    target.searchClearBtn = null;
    target.searchLineView = null;
    target.searchResultTB = null;
    target.searchResultCountLB = null;
    target.commitBtn = null;
  }
}

/*
 * Handles the two buttons of a confirmation popup. Commit clears the classify setting of every
 * book in the list, saves it, and hands each book to updateDirtyModel. It then switches the
 * activity's filter to classifyName, refreshes the list, starts a sync, and closes the popup and
 * the input fragment. Cancel only closes the popup.
 */
package com.cyvivan.apk;

import android.view.View;

import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.BookSetting;
import com.cyvivan.apk.model.sync.book_details;

import java.util.List;

class CommitClickListener implements View.OnClickListener {
    final MainActivity activity;
    final List books;
    final String classifyName;

    CommitClickListener(MainActivity activity, List books, String classifyName) {
        this.activity = activity;
        this.books = books;
        this.classifyName = classifyName;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pop_commit_commit:
                // books is a raw List cast without a check, so an element that is not a
                // book_details throws ClassCastException here.
                for (book_details book : (List<book_details>) books) {
                    BookSetting m_BookSetting = book.loadBookSetting();
                    m_BookSetting.setClassify("");
                    book.saveBookSetting(m_BookSetting);
                    DataSyncManager.getInstance().updateDirtyModel(book, false);
                }
                activity.setClassifyFilter(classifyName);
                activity.refreshBookList();
                // The sync starts only after every book has been saved and handed to
                // DataSyncManager, so one sync covers the whole batch.
                DataSyncManager.getInstance().startSync();
                activity.mPopCommitWin.dismiss();
                activity.inputFragment.dismiss();
                break;
            case R.id.pop_commit_cancel:
                activity.mPopCommitWin.dismiss();
                break;
        }
    }
}

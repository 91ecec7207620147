/*
 * Handles the two buttons of the unsaved-changes popup: commit closes both the popup and the
 * owning input dialog, while cancel closes only the popup so editing can continue.
 */
package com.cyvivan.apk.activity.view;

import android.view.View;

import com.cyvivan.apk.R;

class ConfirmPopupClickListener implements View.OnClickListener {
    final PopInputFragment_WithClassifyView fragment;

    ConfirmPopupClickListener(PopInputFragment_WithClassifyView fragment){
        this.fragment = fragment;
    }

    // 确定后，退出该 editText 界面
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pop_commit_commit:
                fragment.confirmPopup.dismiss();
                fragment.dismiss();
                break;

            case R.id.pop_commit_cancel:
                fragment.confirmPopup.dismiss();
                break;
        }
    }
}

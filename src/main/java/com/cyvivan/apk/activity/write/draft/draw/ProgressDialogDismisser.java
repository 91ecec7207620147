/*
 * Runnable that dismisses the activity's drafMenuPopup when run; the popup must already exist.
 */
package com.cyvivan.apk.activity.write.draft.draw;

class ProgressDialogDismisser implements Runnable {
    final Activity_draft draft;

    ProgressDialogDismisser(Activity_draft draft) {
        this.draft = draft;
    }

    @Override
    public void run() {
        draft.drafMenuPopup.dismiss();
    }
}

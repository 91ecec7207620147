/*
 * Runnable that dismisses the activity's shellMenuPopup when run; the popup must already exist.
 */
package com.cyvivan.apk.activity.write.draft.draw;

class UpdateDialogDismisser implements Runnable {
    final Activity_draft draft;

    UpdateDialogDismisser(Activity_draft draft) {
        this.draft = draft;
    }

    @Override
    public void run() {
        draft.shellMenuPopup.dismiss();
    }
}

/*
 * Runnable that dismisses the activity's addPastePopup when run; the popup must already exist.
 */
package com.cyvivan.apk.activity.write.draft.draw;

class SyncDialogDismisser implements Runnable {
    final Activity_draft draft;

    SyncDialogDismisser(Activity_draft draft) {
        this.draft = draft;
    }

    @Override
    public void run() {
        draft.addPastePopup.dismiss();
    }
}

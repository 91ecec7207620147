/*
 * Listener for item selection, which delivers a MessageEvent, and for dismiss, show and hide
 * notifications.
 */
package com.cyvivan.apk.activity.write;

import event.MessageEvent;

interface WritingCallback {
    void onItemSelected(MessageEvent event);
    void onDismiss();
    void onShow();
    void onHide();
}

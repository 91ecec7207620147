package com.cyvivan.apk.activity.view;

import androidx.fragment.app.DialogFragment;

/**
 * Common superclass of the app's full-screen dialog fragments. Each subclass sets up its own
 * window in onStart; nothing beyond DialogFragment is shared.
 */
public class BaseDialogFragment extends DialogFragment {
}

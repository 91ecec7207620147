package com.cyvivan.apk.activity.view;

import android.widget.PopupWindow;

/**
 * Selection popup. Only declared as a field type (PopInputFragmentOnlyTitle, PopMapSelectModel);
 * nothing creates or calls it.
 */
public class SelectPopup extends PopupWindow {
}

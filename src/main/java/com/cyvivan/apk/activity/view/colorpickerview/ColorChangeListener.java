package com.cyvivan.apk.activity.view.colorpickerview;

/**
 * Told by {@link ColorPickerView} of every colour the user picks.
 */
public interface ColorChangeListener {
    void onColorChanged(int color);
}

package com.cyvivan.apk.activity.write.draft.draw;

import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowNativePaint;
import org.robolectric.shadows.ShadowPaint;

/**
 * Test shadow for Paint's text measuring: Robolectric's own Paint measures every text as one unit a
 * character at any text size, so code that shrinks a text size until the text fits never ends. Here a
 * character is as wide as the text size, as a CJK character is on a device, and a new Paint starts at a
 * device's default text size of 12 rather than 0. Tests in native graphics mode keep the host's native Paint.
 */
@Implements(value = Paint.class, shadowPicker = ShadowMeasuringPaint.Picker.class)
public class ShadowMeasuringPaint extends ShadowPaint {

    public ShadowMeasuringPaint() {
        setTextSize(12);
    }

    @Override
    @Implementation
    protected float measureText(String text) {
        return super.measureText(text) * getTextSize();
    }

    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowMeasuringPaint.class, ShadowNativePaint.class);
        }
    }
}

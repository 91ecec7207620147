/*
 * Emotion book tab: loads the emotion_book page and themes it through CreativeEmotionBook using a
 * JSON theme variable.
 */
package com.cyvivan.apk.activity.write.creative_tools;

public class EmotionBookFragment extends CreativeWebFragment {
    @Override
    protected String getAssetDir() {
        return "emotion_book";
    }

    @Override
    protected String getJsObjectName() {
        return "CreativeEmotionBook";
    }

    @Override
    protected String getThemeVariable() {
        return "creativeToolsBookTheme";
    }
}

/*
 * Emotion wheel tab. Its asset folder name selects the separate-globals theme script and enables
 * the help panel commands.
 */
package com.cyvivan.apk.activity.write.creative_tools;

public class EmotionWheelFragment extends CreativeWebFragment {
    @Override
    protected String getAssetDir() {
        return "emotion_wheel";
    }

    @Override
    protected String getJsObjectName() {
        return "CreativeEmotionWheel";
    }

    @Override
    protected String getThemeVariable() {
        return "creativeToolsTheme";
    }
}

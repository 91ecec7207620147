package com.yydcdut.sdlv;

import android.graphics.Color;

/**
 * Stand-in for MenuItem of SlideAndDragListView (com.yydcdut.sdlv), which no registry serves: one
 * button of a row menu, its width in pixels (0 hides it) and its text.
 */
public class MenuItem {

    final int width;
    final String text;
    final int textColor;
    final int textSize;

    private MenuItem(Builder builder) {
        this.width = builder.width;
        this.text = builder.text;
        this.textColor = builder.textColor;
        this.textSize = builder.textSize;
    }

    public static class Builder {

        private int width;
        private String text;
        private int textColor = Color.BLACK;
        private int textSize = 14;

        public Builder() {
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        /**
         * In sp.
         */
        public Builder setTextSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        public MenuItem build() {
            return new MenuItem(this);
        }
    }
}

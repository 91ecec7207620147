/*
 * Pairs one decoded polyline number with the string index where the next number starts.
 */
package com.cyvivan.apk.activity.write.draft.draw.helper;

class DecodedValue {
    int nextIndex;
    long value;

    DecodedValue(int nextIndex, long value) {
        this.nextIndex = nextIndex;
        this.value = value;
    }
}

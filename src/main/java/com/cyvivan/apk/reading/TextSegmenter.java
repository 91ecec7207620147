/*
 * Splits text into sentence ranges to be spoken one at a time, and maps a character offset back to
 * its range. splitSentences returns half-open {start, end} pairs, ascending and non-overlapping,
 * with surrounding whitespace left out; findSegmentIndex relies on that order.
 */
package com.cyvivan.apk.reading;

import java.util.ArrayList;
import java.util.List;

public final class TextSegmenter {
    /**
     * A run with no terminator is cut at this many characters so that no single utterance grows
     * larger.
     */
    private static final int MAX_SPEECH_CHARACTERS = 1800;
    private static final String TERMINATORS = "。！？!?；;.…\n\r";
    private static final String TRAILING_CLOSERS = "。！？!?；;.…”’\"'）)]】》」』";

    private TextSegmenter() {
    }

    public static List<int[]> splitSentences(String text) {
        ArrayList<int[]> ranges = new ArrayList<>();
        if (text == null) return ranges;
        int start = 0;
        while (start < text.length()) {
            while (start < text.length() && isWhitespaceOrSpace(text.charAt(start))) start++;
            if (start >= text.length()) break;
            int end = start;
            while (end < text.length()) {
                char current = text.charAt(end++);
                // A dot between two digits is a decimal point, not a sentence end
                boolean decimalPoint = current == '.' && end >= 2 && end < text.length()
                        && Character.isDigit(text.charAt(end - 2)) && Character.isDigit(text.charAt(end));
                // Closers after a terminator stay with their sentence; for example, in 他说。”好 the
                // range ends after ” rather than after 。, but never past the length cap.
                if ((!decimalPoint && TERMINATORS.indexOf(current) >= 0) || end - start >= MAX_SPEECH_CHARACTERS) {
                    while (end < text.length() && end - start < MAX_SPEECH_CHARACTERS
                            && TRAILING_CLOSERS.indexOf(text.charAt(end)) >= 0) {
                        end++;
                    }
                    break;
                }
            }
            // Never split a surrogate pair
            if (end < text.length() && end > start
                    && Character.isHighSurrogate(text.charAt(end - 1))
                    && Character.isLowSurrogate(text.charAt(end))) {
                // Taking the low surrogate can make a capped range one character longer than
                // MAX_SPEECH_CHARACTERS.
                end++;
            }
            int trimmedEnd = end;
            while (trimmedEnd > start && isWhitespaceOrSpace(text.charAt(trimmedEnd - 1))) {
                trimmedEnd--;
            }
            if (trimmedEnd > start) {
                ranges.add(new int[]{start, trimmedEnd});
            }
            // The next range starts at the untrimmed end; the whitespace trimmed off here is
            // skipped at the top of the loop.
            start = end;
        }
        return ranges;
    }

    private static boolean isWhitespaceOrSpace(char character) {
        // U+0085 is matched by neither Character check, so it is tested directly.
        return Character.isWhitespace(character) || Character.isSpaceChar(character) || character == '\u0085';
    }

    public static int findSegmentIndex(List<int[]> ranges, int offset) {
        if (ranges == null || offset < 0) return -1;
        for (int index = 0; index < ranges.size(); index++) {
            int[] range = ranges.get(index);
            // The ranges are sorted, so once one starts past the offset, none later can hold it.
            // With {0,5} and {6,10}, offset 5 falls in the gap and gives -1.
            if (range[0] > offset) return -1;
            if (offset < range[1]) return index;
        }
        return -1;
    }
}

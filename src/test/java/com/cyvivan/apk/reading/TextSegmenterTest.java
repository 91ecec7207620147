/*
 * Checks TextSegmenter.splitSentences, which turns chapter text into [start, end) ranges, and
 * findSegmentIndex, which maps a character offset to the index of the range that holds it.
 */
package com.cyvivan.apk.reading;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Read-aloud speaks a chapter sentence by sentence: the ranges it is given, and where a tap lands. */
@RunWith(RobolectricTestRunner.class)
public class TextSegmenterTest {

    @Test
    public void splitsAtTerminatorsKeepingClosersAndDecimals() {
        // The closing quote after 。 stays with the first sentence, the point in 3.5 ends nothing,
        // and the space before 价 is left out of every range.
        String text = "他说：“好。”然后走了。 价格是3.5元！";
        List<int[]> ranges = TextSegmenter.splitSentences(text);
        assertEquals(3, ranges.size());
        assertEquals("他说：“好。”", text.substring(ranges.get(0)[0], ranges.get(0)[1]));
        assertEquals("然后走了。", text.substring(ranges.get(1)[0], ranges.get(1)[1]));
        assertEquals("价格是3.5元！", text.substring(ranges.get(2)[0], ranges.get(2)[1]));
        // the space between the second and third sentence belongs to no range
        assertEquals(-1, TextSegmenter.findSegmentIndex(ranges, text.indexOf(' ')));
        assertEquals(1, TextSegmenter.findSegmentIndex(ranges, text.indexOf('然')));
    }

    @Test
    public void cutsOverlongSentencesWithoutSplittingSurrogates() {
        StringBuilder builder = new StringBuilder();
        // 1799 '字' put the emoji's high surrogate at index 1799 and its low one at 1800; the first
        // range is expected to end at 1801, after the whole pair, leaving 尾 alone as the second
        // range.
        for (int i = 0; i < 1799; i++) builder.append('字');
        builder.append("\uD83D\uDE00尾");
        List<int[]> ranges = TextSegmenter.splitSentences(builder.toString());
        assertArrayEquals(new int[]{0, 1801}, ranges.get(0));
        assertArrayEquals(new int[]{1801, 1802}, ranges.get(1));
    }
}

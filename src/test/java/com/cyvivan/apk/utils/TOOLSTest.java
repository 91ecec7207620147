package com.cyvivan.apk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.cyvivan.apk.model.users;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TOOLSTest {

    // Writing stats count the inserted and deleted text and the whole body with countWord.
    @Test
    public void countWordCountsEveryCharacterButWhitespace() {
        assertEquals(6, TOOLS.countWord("今天 真的\n很好"));
        assertEquals(8, TOOLS.countWord("“你好,Hi!”"));
        // A surrogate pair is one character.
        assertEquals(2, TOOLS.countWord("茶😀"));
        // Typing only spaces or line breaks counts no words, so only the baseline moves.
        assertEquals(0, TOOLS.countWord(" \n\t　"));
        assertEquals(0, TOOLS.countWord(null));
    }

    // The calendar starts at the year of the user's created_at text.
    @Test
    public void stringToCalendarReadsTheDateParts() {
        assertArrayEquals(new int[]{2021, 3, 4, 5, 6, 7}, TOOLS.StringToCalendar("2021-03-04 05:06:07"));
        assertEquals(2019, TOOLS.StringToCalendar("2019-12-31T23:59:59.000000Z")[0]);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), TOOLS.StringToCalendar(null)[0]);
    }

    @Test
    public void formatTimesGivesRelativeTimesForTypeOneAndFullDatesOtherwise() {
        long now = System.currentTimeMillis();
        assertEquals("刚刚", TOOLS.getFormatTimes(now - 30 * 1000L, 1));
        assertEquals("5分钟前", TOOLS.getFormatTimes(now - 5 * 60 * 1000L - 1000L, 1));
        assertEquals("3小时前", TOOLS.getFormatTimes(now - 3 * 60 * 60 * 1000L - 1000L, 1));
        Calendar old = Calendar.getInstance();
        old.set(2020, Calendar.MAY, 6, 7, 8, 9);
        assertEquals("2020年5月6日", TOOLS.getFormatTimes(old.getTimeInMillis(), 1));
        assertEquals("2020-05-06 07:08", TOOLS.getFormatTimes(old.getTimeInMillis(), 3));
        assertEquals("2020-05-06 07:08", TOOLS.timeStampToDate(old.getTimeInMillis()));
    }

    // TXT export: saved under the app folder's 导出, then moved into the shared Documents folder.
    @Test
    public void txtExportWritesTheFileAndMovesItToDocuments() {
        Context context = RuntimeEnvironment.getApplication();
        String name = TOOLS.covertFileNameString("茶/路:" + TOOLS.getNowDateTime());
        String saved = TOOLS.saveTxtToLocal(context, name, "第一章\n正文", "/导出");

        assertEquals(TOOLS.getSDCardPath(context) + "/导出/" + name + ".txt", saved);
        assertEquals("第一章\n正文", TOOLS.readTxtFile(new File(saved)));

        String moved = TOOLS.moveTxtToDocumentsDir(saved, name + ".txt");
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        assertEquals(new File(documents, name + ".txt").getPath(), moved);
        assertFalse(new File(saved).exists());
        assertEquals("第一章\n正文", TOOLS.readTxtFile(new File(moved)));

        // A file that is not there cannot be moved; the caller then shows the saved path.
        assertEquals("", TOOLS.moveTxtToDocumentsDir(saved, name + ".txt"));

        // The popup shows the shared storage root as 设备目录.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals("设备目录/Documents/a.txt", TOOLS.coverSimpleFilePath(root + "/Documents/a.txt"));
    }

    @Test
    public void strShowLimitCutsLongTextAndAppendsTheSuffix() {
        assertEquals("永生...", TOOLS.strShowLimit("永生茶之路", 2, "..."));
        assertEquals("永生茶", TOOLS.strShowLimit("永生茶", 3, "..."));
        assertEquals("😀*", TOOLS.StrShowLimit("😀😀", 1, "*"));
        assertEquals("", TOOLS.strShowLimit(null, 5, "…"));
    }

    // uuid lists such as articles_order, parent_list and the time model's event lists.
    @Test
    public void joinedListsSplitAndJoinBack() {
        List<String> list = TOOLS.strSplitToList("a,b,");
        assertEquals(Arrays.asList("a", "b"), list);
        list.add("c");
        assertEquals("a,b,c", TOOLS.listSplitToStr(list));
        assertTrue(TOOLS.strSplitToList("").isEmpty());
        assertEquals("c,a", TOOLS.setToStr(TOOLS.strListToSet("c,a,c")));
    }

    // The search counter and the match list have to agree for "[i/n]".
    @Test
    public void occurrencesAreCountedWithoutOverlap() {
        assertEquals(Arrays.asList(0, 2), TOOLS.getChildIndexFromString("aaaaa", "aa"));
        assertEquals(2, TOOLS.countOccurrencesOfString("aa", "aaaaa"));
        assertEquals(2, TOOLS.appearNumber("林小木见了林小木", "林小木"));
        assertEquals(0, TOOLS.countOccurrencesOfString("茶", null));
        assertEquals(Collections.<Integer>emptyList(), TOOLS.getChildIndexFromString("茶", ""));
    }

    // Map images go to the server zipped and are unzipped on the way back.
    @Test
    public void zippedBase64TextComesBackUnchanged() {
        String text = "{\"mapElementList\":[\"寻茶路线图\"]}";
        String zipped = TOOLS.zipBase64Str(text);
        assertFalse(zipped.contains("\n"));
        assertEquals(text, TOOLS.unzipBase64Str(zipped));
    }

    // Server data is merged into the stored model: fields the JSON lacks keep their values.
    @Test
    public void jsonForModelOnlyOverwritesTheFieldsInTheJson() {
        users user = new users();
        user.setEmail("a@b.example");
        user.setName("old");
        TOOLS.jsonForModel(user, "{\"name\":\"林小木\",\"vip\":1,\"unknown\":true}");
        assertEquals("林小木", user.getName());
        assertEquals(1L, user.getVip());
        assertEquals("a@b.example", user.getEmail());
    }

    @Test
    public void nullToStringValueFillsNullStringsOnly() {
        users user = new users();
        TOOLS.nullToStringValue((Object) user);
        assertEquals("", user.getName());
        assertEquals(0L, user.getVip());

        Map<String, Object> map = new HashMap<>();
        map.put("phone", null);
        map.put("vip", 1);
        TOOLS.nullToStringValue(map);
        assertEquals("", map.get("phone"));
        assertEquals(1, map.get("vip"));
    }
}

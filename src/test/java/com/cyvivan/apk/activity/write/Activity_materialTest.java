package com.cyvivan.apk.activity.write;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;
import com.umeng.socialize.UMShareAPI;
import com.zhy.view.flowlayout.TagFlowLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import event.MessageEvent;

/**
 * The material screen for the two characters before the editor's cursor, opened with the Intent
 * the editor (Fragment_writing.openMaterial) builds from the bundled material database's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_materialTest {

    private DataSyncManager dsm;
    private String email;
    private Activity_material material;

    @Before
    public void setUp() {
        UMShareAPI.get(RuntimeEnvironment.getApplication());
        email = AppTestSupport.loginNewUser();
        dsm = DataSyncManager.getInstance();
    }

    @Test
    public void overviewListsTheTypesAndCopiesAnOpenedMaterial() {
        open("春天");

        assertEquals("春天", ((TextView) material.findViewById(R.id.w_material_target_word)).getText().toString());
        assertEquals(Arrays.asList("成语", "美句", "俗语", "古文", "比喻"), overviewTypes());

        TagFlowLayout idioms = overviewRow("成语").findViewById(R.id.material_page_index_flowlayout);
        assertEquals("春天(1)", ((TextView) idioms.getChildAt(0).findViewById(R.id.materila_index_stag_title)).getText().toString());
        tapTag(idioms, 0);
        idioms = overviewRow("成语").findViewById(R.id.material_page_index_flowlayout);
        LinearLayout items = idioms.getChildAt(0).findViewById(R.id.material_index_btag_LinearLayout);
        TextView item = (TextView) items.getChildAt(0);
        item.performLongClick();

        ClipboardManager clipboard = (ClipboardManager) material.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(item.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制 " + item.getText(), ShadowToast.getTextOfLatestToast());

        material.findViewById(R.id.w_material_close).performClick();
        assertTrue(material.isFinishing());
    }

    @Test
    public void typePageListsItsMaterialsUnderTheirTag() {
        open("春天");

        ((ViewPager) material.findViewById(R.id.w_material_view_page)).setCurrentItem(5);
        settle();

        List<String> rows = categoryRows();
        assertEquals(1, rows.size());
        assertEquals("时...", rows.get(0));
        TextView header = visibleCategoryList().getChildAt(0).findViewById(R.id.material_page_category_title);
        assertEquals("春天(1)", header.getText().toString());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void onlyVipUsersSeeTheWholeText() {
        open("春天");
        assertEquals(View.VISIBLE, material.findViewById(R.id.w_material_vip_tip).getVisibility());
        ((ViewPager) material.findViewById(R.id.w_material_view_page)).setCurrentItem(1);
        settle();
        assertEquals(Arrays.asList("春..."), categoryRows());

        assertTrue(AppTestSupport.server().setVip(email, false));
        AppTestSupport.awaitEvent(() -> dsm.login(email, "secret1"), R.string.notify_loginDone);
        open("春天");
        assertEquals(View.GONE, material.findViewById(R.id.w_material_vip_tip).getVisibility());
        ((ViewPager) material.findViewById(R.id.w_material_view_page)).setCurrentItem(1);
        settle();
        assertEquals(Arrays.asList("春暖花开"), categoryRows());
    }

    // ------------------------------------------------------------------ helpers

    /** Searches the material database for the word as the editor does and opens what it found. */
    private void open(String word) {
        MessageEvent found = AppTestSupport.awaitEvent(() -> dsm.searchMaterialTags(word), R.string.notify_materialSearchingEnd);
        Map materialDic = (Map) found.getData();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_material.class);
        intent.putExtra("targetWord", word);
        intent.putExtra("materialDic", (Serializable) materialDic);
        material = (Activity_material) AppTestSupport.start(intent);
        settle();
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private List<View> overviewRows() {
        settle();
        ListView list = material.findViewById(R.id.materila_page_index_listview);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private List<String> overviewTypes() {
        List<String> types = new ArrayList<>();
        for (View row : overviewRows()) types.add(((TextView) row.findViewById(R.id.material_page_index_title)).getText().toString());
        return types;
    }

    private View overviewRow(String type) {
        for (View row : overviewRows()) {
            if (type.equals(((TextView) row.findViewById(R.id.material_page_index_title)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + type);
    }

    private void tapTag(TagFlowLayout flow, int index) {
        View tag = flow.getChildAt(index);
        float x = tag.getLeft() + tag.getWidth() / 2f;
        float y = tag.getTop() + tag.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        flow.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        flow.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** The list of the type page the pager shows. */
    private ListView visibleCategoryList() {
        ViewPager pager = material.findViewById(R.id.w_material_view_page);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            ListView list = page.findViewById(R.id.materila_page_category_listview);
            if (list != null && page.getLeft() - pager.getScrollX() == 0) return list;
        }
        throw new AssertionError("no type page shown");
    }

    private List<String> categoryRows() {
        ListView list = visibleCategoryList();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView brief = list.getChildAt(i).findViewById(R.id.material_page_category_brief);
            if (brief != null) rows.add(brief.getText().toString());
        }
        assertNotNull(rows);
        return rows;
    }
}

/*
 * Hosts one relation-analysis fragment inside a pager whose swiping is turned off, built for the
 * book id given in the "bookUUID" extra. Setup creates the single-item fragment list and its
 * adapter, then tells the page it is shown 400 ms later. Bus messages and activity results are
 * passed on to that same item at index 0. When the activity finishes, releasePage stops the
 * fragment's layout, and the destroyed flag keeps that from running twice or against a list that
 * was never built.
 */
package com.cyvivan.apk.activity.write;
import event.MessageEvent;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;


import butterknife.BindView;

import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.StableViewPager;
import com.cyvivan.apk.activity.write.analyzer.AnalyzerPage;
import com.cyvivan.apk.activity.write.analyzer.Fragment_analyerRelation;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

public class Activity_roles_relation_Graphic extends Activity_base implements ViewPager.OnPageChangeListener
{
    private String bookUUID;
    private FragmentListAdapter pagerAdapter;
    @BindView(R.id.role_relation_graphic_view_page) StableViewPager viewPage;
    private ArrayList<Fragment> fragments;
    /**
     * Set once releasePage has run, or when setup quit early. While true, releasePage does
     * nothing, so it never reads the fragments list that an aborted setup left null.
     */
    private boolean destroyed = false;

    // Releases the relation fragment only once, from onPause or onDestroy
    private void releasePage() {
        if (destroyed) return;
        destroyed = true;
        if (fragments.get(0) instanceof Fragment_analyerRelation) {
            ((Fragment_analyerRelation) fragments.get(0)).stopLayout();
        }
    }

    @Override
    public void getMsgDone(MessageEvent msg) {
        // The cast expects the item at index 0 to implement AnalyzerPage; every bus message goes
        // to it.
        AnalyzerPage page = (AnalyzerPage) fragments.get(0);
        page.onBusEvent(msg);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The fragment sees the result before the base activity handles it.
        fragments.get(0).onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_write_role_relation_graphic);

        bookUUID = getIntent().getStringExtra("bookUUID");
        if (bookUUID == null) {
            Toasty.error(getBaseContext(), "没有提供书籍ID", Toast.LENGTH_SHORT, true).show();
            finish();
            // No page was created, so there is nothing to release.
            destroyed = true;
            return;
        }

        fragments = new ArrayList<>();
        Fragment_analyerRelation fragment = new Fragment_analyerRelation();
        fragment.setData(bookUUID);
        fragments.add(fragment);

        pagerAdapter = new FragmentListAdapter(getSupportFragmentManager() ,fragments);

        viewPage.setOffscreenPageLimit(2);
        viewPage.setAdapter(pagerAdapter);
        viewPage.setScrollEnabled(false);
        // Deferred by 400 ms on the pager's message queue, so the adapter has had a chance to add
        // the fragment before onPageShown runs.
        viewPage.postDelayed(new Runnable() {
            @Override
            public void run() {
                AnalyzerPage page = (AnalyzerPage) fragments.get(0);
                page.onPageShown();
            }
        },400);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
    @Override
    protected void onStart()
    {
        super.onStart();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Releasing only when finishing leaves the layout running across an ordinary pause;
        // onDestroy covers the remaining exits.
        if (isFinishing()) {
            releasePage();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePage();
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {
        // Once scrolling settles, the page is told it is shown again and its layout is restarted.
        if (i == ViewPager.SCROLL_STATE_IDLE)
        {
            AnalyzerPage page = (AnalyzerPage) fragments.get(0);
            page.onPageShown();
            if (fragments.get(0) instanceof Fragment_analyerRelation) {
                ((Fragment_analyerRelation) fragments.get(0)).startLayout();
            }
        }
    }
}

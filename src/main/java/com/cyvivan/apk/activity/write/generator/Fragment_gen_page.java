/*
 * Shows one generator page: a top TagFlowLayout menu of option labels above a TagFlowLayout of
 * generated names. setTypeData stores the type and options, rebuilds the menu and calls
 * regenerateNames, which picks a NameGenerator call by type, shortens names for non-VIP users and
 * rebinds the name tags. Both layouts go through bindTagAdapter: tapping a menu tag changes
 * selectedMenuIndex and regenerates, and tapping a name copies it to the clipboard. View fields
 * are bound in onCreateView and nulled by unbindViews, so each method that touches them checks for
 * null first.
 */
package com.cyvivan.apk.activity.write.generator;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.utils.TOOLS;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

public class Fragment_gen_page
extends Fragment {
    @BindView(R.id.generator_flowlayout_menu)
    TagFlowLayout topMenuLayout;
    @BindView(R.id.generator_name_tag)
    TagFlowLayout nameTagLayout;
    @BindView(R.id.generator_line_split)
    LinearLayout topLine;
    Unbinder unbinder;
    /**
     * Rows of {label, key}; only its size is read, by the refresh test in the menu click.
     */
    private List<List<String>> topMenuItems = new ArrayList<List<String>>();
    /**
     * Holds the strings as shown, after truncation, so the clipboard copy gets the same text the
     * user sees.
     */
    private List<String> nameList = new ArrayList<String>();
    /**
     * BLANK until setTypeData runs; regenerating with BLANK matches no case, so nameList stays
     * empty.
     */
    private NameGenerator.GeneratorType type = NameGenerator.GeneratorType.NAME_GENERATOR_TYPE_BLANK;
    private int selectedMenuIndex = 0;
    /**
     * -1 means no name tag is highlighted.
     */
    private int selectedNameIndex = -1;
    /**
     * Guards unbindViews, because the Unbinder throws if unbind is called twice.
     */
    private boolean unbound = false;

    private void regenerateNames() {
        String key2;
        int i;
        // Reset before generating, so an old highlight index can never point past the new list.
        this.nameList.clear();
        this.selectedNameIndex = -1;
        if (this.nameTagLayout != null) {
            this.nameTagLayout.removeAllViews();
        }
        List<List<String>> options = Activity_generator.getOptionsForType(this.type);
        // The key comes from getOptionsForType(this.type), not from topMenuItems; for NAME_CN with
        // selectedMenuIndex 1 it is "nv". selectedMenuIndex must be below the size of that list.
        String key = options.size() > 0 ? options.get(this.selectedMenuIndex).get(1) : "";
        switch (this.type) {
            case NAME_GENERATOR_TYPE_NAME_CN: 
            case NAME_GENERATOR_TYPE_NAME_JP: 
            case NAME_GENERATOR_TYPE_NAME_KR: 
            case NAME_GENERATOR_TYPE_NAME_EN: {
                // Every branch asks for 50 entries.
                this.nameList = NameGenerator.generateNames(this.type, 50, key);
                break;
            }
            case NAME_GENERATOR_TYPE_PLACE_MODERN: 
            case NAME_GENERATOR_TYPE_PLACE_ANCIENT: {
                this.nameList = NameGenerator.generatePlaces(this.type, 50);
                // An empty key, from the default or the refresh row, leaves the names without a
                // suffix.
                if (TextUtils.isEmpty(key)) break;
                // Append a random suffix of the selected place kind to each name
                List<String> suffixes = NameGenerator.generatePlacesByKey(key);
                for (int i2 = 0; i2 < this.nameList.size(); ++i2) {
                    String sk = this.nameList.get(i2);
                    this.nameList.set(i2, sk + suffixes.get(TOOLS.getRandom(0, suffixes.size())));
                }
                break;
            }
            case NAME_GENERATOR_TYPE_PLACE_MODERNMARK: 
            case NAME_GENERATOR_TYPE_PLACE_ANCIENTMARK: 
            case NAME_GENERATOR_TYPE_PLACE_FANTASY: {
                this.nameList = NameGenerator.generatePlaces(this.type, 50);
                break;
            }
            case NAME_GENERATOR_TYPE_KONGFU: {
                // Each simple category uses a fixed key and takes no menu option.
                this.nameList = NameGenerator.generateSimpleNames(50, "k1");
                break;
            }
            case NAME_GENERATOR_TYPE_KONGFUBOOK: {
                this.nameList = NameGenerator.generateSimpleNames(50, "k2");
                break;
            }
            case NAME_GENERATOR_TYPE_EQUIP: {
                this.nameList = NameGenerator.generateSimpleNames(50, "k3");
                break;
            }
            case NAME_GENERATOR_TYPE_BEAST: {
                this.nameList = NameGenerator.generateSimpleNames(50, "k4");
                break;
            }
        }
        // Non-VIP users only see a truncated preview of each name
        if (!DataSyncManager.getInstance().isVip()) {
            for (i = 0; i < this.nameList.size(); ++i) {
                key2 = this.nameList.get(i);
                this.nameList.set(i, TOOLS.strShowLimit(key2, 1, "\u2026"));
            }
        }
        // A new adapter is bound because nameList may now be a different list object from the one
        // the old adapter holds.
        if (this.nameTagLayout != null) {
            this.nameTagLayout.removeAllViews();
            this.bindTagAdapter(this.nameTagLayout, this.nameList);
        }
    }

    /**
     * Serves both layouts and tells them apart by identity with topMenuLayout. Menu tags are 18sp,
     * and only the selected one gets a rounded TEXT fill with BG text. Name tags are 16sp and
     * always get a rounded fill: ROLESTAGED when selected, TAGBG otherwise. Shape 0 is a
     * rectangle, and its corners are 10dp converted by TOOLS.dip2px.
     */
    private void bindTagAdapter(TagFlowLayout tagLayout, List<String> data) {
        final LayoutInflater inflater = LayoutInflater.from(this.getContext());
        tagLayout.setAdapter(new TagAdapter<String>(data){

            @Override
            public View getView(FlowLayout parent, int position, String config) {
                GradientDrawable drawable;
                if (tagLayout.equals(Fragment_gen_page.this.topMenuLayout)) {
                    ConstraintLayout content = (ConstraintLayout)inflater.inflate(R.layout.tag_small_for_generator_name_tag, tagLayout, false);
                    TextView contentTxt = content.findViewById(R.id.generator_name_tag_tag);
                    contentTxt.setText(config);
                    contentTxt.setTextSize(18.0f);
                    contentTxt.setAlpha(0.87f);
                    drawable = new GradientDrawable();
                    drawable.setShape(0);
                    drawable.setColor(Fragment_gen_page.this.getContext().getColor(R.color.TEXT));
                    drawable.setCornerRadius(TOOLS.dip2px(Fragment_gen_page.this.getContext(), 10.0f));
                    // Highlighting is read from the index fields on each redraw, so a click only
                    // needs to update the index and notify.
                    if (selectedMenuIndex == position) {
                        contentTxt.setBackground(drawable);
                        contentTxt.setTextColor(Fragment_gen_page.this.getContext().getColor(R.color.BG));
                    } else {
                        contentTxt.setBackgroundColor(0);
                        contentTxt.setTextColor(Fragment_gen_page.this.getContext().getColor(R.color.TEXT));
                    }
                    return content;
                }
                ConstraintLayout content = (ConstraintLayout)inflater.inflate(R.layout.tag_small_for_generator_name_tag, tagLayout, false);
                TextView contentTxt = content.findViewById(R.id.generator_name_tag_tag);
                contentTxt.setText(config);
                contentTxt.setTextSize(16.0f);
                contentTxt.setAlpha(0.87f);
                drawable = new GradientDrawable();
                drawable.setShape(0);
                drawable.setCornerRadius(TOOLS.dip2px(Fragment_gen_page.this.getContext(), 10.0f));
                if (selectedNameIndex == position) {
                    drawable.setColor(Fragment_gen_page.this.getContext().getColor(R.color.ROLESTAGED));
                    contentTxt.setBackground(drawable);
                    contentTxt.setTextColor(Fragment_gen_page.this.getContext().getColor(R.color.BG));
                } else {
                    drawable.setColor(Fragment_gen_page.this.getContext().getColor(R.color.TAGBG));
                    contentTxt.setBackground(drawable);
                    contentTxt.setTextColor(Fragment_gen_page.this.getContext().getColor(R.color.TEXT));
                }
                return content;
            }
        });
        tagLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener(){

            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                if (tagLayout.equals(Fragment_gen_page.this.topMenuLayout)) {
                    // Unless the type was switched, the last menu entry is the refresh entry and keeps the current selection
                    if (Fragment_gen_page.this.typeSwitched || position != Fragment_gen_page.this.topMenuItems.size() - 1) {
                        // Example: for NAME_EN the menu has nan, nv and refresh, so topMenuItems
                        // has 3 rows; tapping position 2 keeps the old index and regenerates with
                        // the same key. After switchType has run, every position is taken as a
                        // selection.
                        Fragment_gen_page.this.selectedMenuIndex = position;
                        Fragment_gen_page.this.regenerateNames();
                    } else {
                        Fragment_gen_page.this.regenerateNames();
                    }
                } else {
                    // The position indexes nameList directly, since the tags were bound from that
                    // same list.
                    Fragment_gen_page.this.selectedNameIndex = position;
                    ClipboardManager clipboard = (ClipboardManager)Fragment_gen_page.this.getActivity().getSystemService("clipboard");
                    ClipData clip = ClipData.newPlainText("Label", Fragment_gen_page.this.nameList.get(Fragment_gen_page.this.selectedNameIndex));
                    clipboard.setPrimaryClip(clip);
                    Toasty.success(Fragment_gen_page.this.getContext(), "\u5df2\u590d\u5236 " + Fragment_gen_page.this.nameList.get(Fragment_gen_page.this.selectedNameIndex), Toast.LENGTH_SHORT).show();
                }
                // Redraws the tapped layout so the new highlight appears.
                tagLayout.getAdapter().notifyDataChanged();
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_generator, container, false);
        this.unbinder = ButterKnife.bind(this, view);
        // Reset so that the teardown after this view is recreated unbinds again.
        this.unbound = false;
        return view;
    }

    /**
     * Reached from onDestroyView, from onDestroy and from onPause when the activity is finishing;
     * only the first call after binding does anything.
     */
    private void unbindViews() {
        if (this.unbound) {
            return;
        }
        this.unbound = true;
        if (this.unbinder != null) {
            this.unbinder.unbind();
            this.unbinder = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unbindViews();
    }

    @Override
    public void onDestroyView() {
        // Views are released before the superclass tears down the view.
        this.unbindViews();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.getActivity().isFinishing()) {
            this.unbindViews();
        }
    }

    /**
     * Repaints both layouts from their current data without generating new names.
     */
    public void refreshTagViews() {
        if (this.topMenuLayout != null && this.topMenuLayout.getAdapter() != null) {
            this.topMenuLayout.getAdapter().notifyDataChanged();
        }
        if (this.nameTagLayout != null && this.nameTagLayout.getAdapter() != null) {
            this.nameTagLayout.getAdapter().notifyDataChanged();
        }
    }

    /**
     * Does nothing until the view is bound, since regenerateNames could not display the result.
     */
    public void reloadNames() {
        if (this.nameTagLayout != null) {
            this.regenerateNames();
        }
    }

    /**
     * Only removes the tag views; nameList and the adapter stay, so the next notify or rebind
     * draws them again.
     */
    public void clearNameTags() {
        if (this.nameTagLayout != null) {
            this.nameTagLayout.removeAllViews();
        }
    }

    /**
     * Set only by switchType and never cleared in this class, so once a type is switched the last
     * menu tag is a normal option.
     */
    private boolean typeSwitched = false;

    // Shows the options of another type, without the trailing refresh entry
    public void switchType(NameGenerator.GeneratorType newType) {
        this.typeSwitched = true;
        this.selectedMenuIndex = 0;
        // Example: NAME_CN gives nan, nv, tong after the refresh row is dropped; a type with only
        // the refresh row gives an empty menu, which hides topLine.
        List<List<String>> menuData = new ArrayList<>(Activity_generator.getOptionsForType(newType));
        if (!menuData.isEmpty()) {
            List<String> last = menuData.get(menuData.size() - 1);
            if ("刷新".equals(last.get(0))) {
                menuData.remove(menuData.size() - 1);
            }
        }
        this.setTypeData(menuData, newType);
    }

    /**
     * Without a bound view, only the type and items are stored and names are generated into
     * nameList without being shown. Rows from getOptionsForType keep the refresh row, so the menu
     * then has at least one tag.
     */
    public void setTypeData(List<List<String>> topMenuItems, NameGenerator.GeneratorType type) {
        this.type = type;
        this.topMenuItems = topMenuItems;
        ArrayList<String> menuData = new ArrayList<String>();
        for (List<String> item : this.topMenuItems) {
            menuData.add(item.get(0));
        }
        if (this.topLine != null) {
            // 8 is View.GONE and 0 is View.VISIBLE; the line hides only when there are no menu
            // rows.
            this.topLine.setVisibility(menuData.size() == 0 ? 8 : 0);
        }
        if (this.topMenuLayout != null) {
            this.topMenuLayout.removeAllViews();
            this.bindTagAdapter(this.topMenuLayout, menuData);
        }
        this.regenerateNames();
    }

}

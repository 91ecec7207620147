package com.zhy.view.flowlayout;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for TagAdapter of flowlayout-lib (com.zhy.view.flowlayout), which no registry serves.
 * Holds the tag data and makes one view per tag; notifyDataChanged has the TagFlowLayout using it
 * build its tags again.
 */
public abstract class TagAdapter<T> {

    private final List<T> data;
    private final List<TagFlowLayout> layouts = new ArrayList<>();

    public TagAdapter(List<T> data) {
        this.data = data;
    }

    public abstract View getView(FlowLayout parent, int position, T t);

    public void notifyDataChanged() {
        for (TagFlowLayout layout : new ArrayList<>(layouts)) {
            layout.rebuildTags();
        }
    }

    int getCount() {
        return data == null ? 0 : data.size();
    }

    T getItem(int position) {
        return data.get(position);
    }

    void attach(TagFlowLayout layout) {
        if (!layouts.contains(layout)) {
            layouts.add(layout);
        }
    }

    void detach(TagFlowLayout layout) {
        layouts.remove(layout);
    }
}

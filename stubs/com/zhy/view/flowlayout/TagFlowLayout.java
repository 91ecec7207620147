package com.zhy.view.flowlayout;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for TagFlowLayout of flowlayout-lib (com.zhy.view.flowlayout), which no registry
 * serves. Shows one view per adapter item in rows (see FlowLayout). A tap on a tag toggles it
 * between selected and not (the tag view's selected state shows it) and is reported to the
 * OnTagClickListener with the tag's position; a tap on the blank area goes to the layout's own
 * OnClickListener. The selection is kept across notifyDataChanged and cleared by a new adapter.
 */
public class TagFlowLayout extends FlowLayout {

    public interface OnTagClickListener {
        boolean onTagClick(View view, int position, FlowLayout parent);
    }

    private TagAdapter adapter;
    private OnTagClickListener onTagClickListener;
    private final Set<Integer> selectedPositions = new HashSet<>();
    private View pressedTag;

    public TagFlowLayout(Context context) {
        super(context);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagFlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdapter(TagAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.detach(this);
        }
        this.adapter = adapter;
        selectedPositions.clear();
        if (adapter != null) {
            adapter.attach(this);
        }
        rebuildTags();
    }

    public TagAdapter getAdapter() {
        return adapter;
    }

    public void setOnTagClickListener(OnTagClickListener onTagClickListener) {
        this.onTagClickListener = onTagClickListener;
    }

    @SuppressWarnings("unchecked")
    void rebuildTags() {
        removeAllViews();
        pressedTag = null;
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View tag = adapter.getView(this, i, adapter.getItem(i));
            tag.setSelected(selectedPositions.contains(i));
            addView(tag);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pressedTag = findTagAt(event.getX(), event.getY());
        }
        if (pressedTag == null) {
            return super.onTouchEvent(event);
        }
        if (action == MotionEvent.ACTION_UP) {
            View tag = pressedTag;
            pressedTag = null;
            if (tag == findTagAt(event.getX(), event.getY())) {
                onTagTapped(tag);
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            pressedTag = null;
        }
        return true;
    }

    private View findTagAt(float x, float y) {
        Rect hit = new Rect();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() != VISIBLE) {
                continue;
            }
            child.getHitRect(hit);
            if (hit.contains((int) x + getScrollX(), (int) y + getScrollY())) {
                return child;
            }
        }
        return null;
    }

    private void onTagTapped(View tag) {
        int position = indexOfChild(tag);
        if (position < 0) {
            return;
        }
        if (!selectedPositions.remove(position)) {
            selectedPositions.add(position);
        }
        tag.setSelected(selectedPositions.contains(position));
        if (onTagClickListener != null) {
            onTagClickListener.onTagClick(tag, position, this);
        }
    }
}

package com.yydcdut.sdlv;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Menu of SlideAndDragListView (com.yydcdut.sdlv), which no registry serves: the
 * buttons a row of a SlideAndDragListView shows on its right when slid to the left.
 */
public class Menu {

    private final boolean slideOver;
    private final List<MenuItem> items = new ArrayList<>();

    /**
     * @param slideOver whether a row may be pulled further than the buttons' width (it springs
     *                  back to that width when let go)
     */
    public Menu(boolean slideOver) {
        this.slideOver = slideOver;
    }

    public void addItem(MenuItem item) {
        items.add(item);
    }

    boolean isSlideOver() {
        return slideOver;
    }

    List<MenuItem> getItems() {
        return items;
    }
}

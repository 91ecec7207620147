/*
 * Keeps items in ascending order under comparator, or by numeric double value when comparator is
 * null. add places each item by binary search, and poll takes the smallest item from the front.
 * items and comparator are public, so writing to items directly skips the ordering.
 */
package com.cyvivan.apk.activity.write.map.mapFun;

import com.cyvivan.apk.utils.TOOLS;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SortedList {

    public static int LESS = -1;
    /**
     * Left at the default 0, which is what comparators return for equal items.
     */
    public static int EQUAL;
    public static int GREATER = 1;

    public List items = new ArrayList();
    public Comparator comparator;

    private void clear() {
        items.clear();
    }

    private Boolean contains(Object item) {
        return items.contains(item);
    }

    /**
     * Example: for [1,3,5], adding 4 moves lo to 2 at mid 1, then hi to 1 at mid 2, and inserts at
     * lo 2, giving [1,3,4,5].
     */
    private void insertSorted(Object item) {
        if (size() == 0) {
            this.items.add(item);
            return;
        }
        // do a binary search to find out where the value exists in the list
        // if an element is found, then add it at the next index
        int lo = 0;
        int hi = this.items.size() - 1;
        int mid = 0;
        Boolean found = false;
        while (lo <= hi) {
            mid = (lo + hi) / 2;
            // The result must be exactly LESS, EQUAL or GREATER, since only those three values are
            // tested below.
            int compResult = compare2(item, this.items.get(mid));
            if (compResult == EQUAL) {
                found = true;
                break;
            } else if (compResult == LESS) {
                hi = mid - 1;
                if (hi == Integer.MAX_VALUE) {
                    // guards against hi wrapping around
                    found = true;
                    break;
                }
            } else if (compResult == GREATER) {
                lo = mid + 1;
            }
        }
        // An equal item goes right after whichever equal element the search hit, not necessarily
        // after the last one in a run.
        if (found) {
            mid++;
            this.items.add(mid, item);
        } else
            this.items.add(lo, item);
    }

    private Boolean isNotEmpty() {
        return size() > 0;
    }

    private Object first() {
        return this.items.get(0);
    }

    private void removeItem(Object item) {
        this.items.remove(item);
    }

    public void add(Object item) {
        this.insertSorted(item);
    }

    /**
     * Without a comparator both items must be Numbers; they are compared as doubles.
     */
    public int compare2(Object o1, Object o2) {
        if (this.comparator != null) {
            return this.comparator.compare(o1, o2);
        }
        return new Comparator<Number>() {
            @Override
            public int compare(final Number o1, final Number o2) {
                return Double.valueOf(o1.doubleValue()).compareTo(Double.valueOf(o2.doubleValue()));
            }
        }.compare(((Number) o1), ((Number) o2));
    }

    // 把第一个删除
    public Object poll() {
        // Throws on an empty list. top is typed Object, so remove(Object) runs, and the first
        // element equal to it is index 0 itself.
        Object top = this.items.get(0);
        this.items.remove(top);
        return top;
    }

    // 有多少个
    public int size() {
        return this.items.size();
    }

    // 输出所有的
    public List toList() {
        return (List) TOOLS.mutableCopy(this.items);
    }
}

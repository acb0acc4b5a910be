/*
 * Collapses a list in place with a quadratic pass. Each surviving item is compared with every
 * later one, and matched items are merged into the earlier one and nulled out. A final sweep
 * removes the nulls. Items decide for themselves when and how to merge, through the Collapsible
 * interface.
 */
package com.motorola.ptt.util;

import java.util.Iterator;
import java.util.List;

/**
 * Merges list items that stand for the same thing, such as one number stored twice.
 */
public final class Collapser {

    private Collapser() {
    }

    public interface Collapsible<T> {
        /**
         * Takes the other item into this one; returns whether it did.
         */
        boolean collapseWith(T t);

        boolean shouldCollapseWith(T t);
    }

    /**
     * Each item swallows the later items it should collapse with, which then leave the list. The
     * first of equal items stays, in its place.
     */
    public static <T extends Collapsible<T>> void collapseList(List<T> list) {
        // The size is read once; set() does not change it, so the indexes stay valid during the
        // pass.
        int size = list.size();
        for (int i = 0; i < size; i++) {
            T item = list.get(i);
            // Slots nulled by an earlier item are skipped, so an item is merged into at most one
            // survivor.
            if (item == null) {
                continue;
            }
            for (int j = i + 1; j < size; j++) {
                T other = list.get(j);
                if (other != null && item.shouldCollapseWith(other)) {
                    // The boolean result is ignored, so the other item is dropped even when
                    // collapseWith reports that it took nothing.
                    item.collapseWith(other);
                    list.set(j, null);
                }
            }
        }
        // The list must support set and iterator removal; nulls that were already in the list
        // before the call are removed here too.
        Iterator<T> it = list.iterator();
        while (it.hasNext()) {
            if (it.next() == null) {
                it.remove();
            }
        }
    }
}

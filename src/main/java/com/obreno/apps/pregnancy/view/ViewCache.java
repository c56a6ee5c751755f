package com.obreno.apps.pregnancy.view;

import android.util.SparseArray;
import android.view.View;

/**
 * Cache view objects using the view tag so that we
 * avoid calling findViewById() repeatedly.
 */
public class ViewCache {

    /**
     * The parent's tag holds the cache, so that tag must be used for nothing else. Each id is
     * expected to map to one view type.
     */
    public static <T extends View> T findCachedView(View parent, int id) {

        // Retrieve the SparseArray cache.
        @SuppressWarnings("unchecked")
        SparseArray<T> cache = (SparseArray<T>) parent.getTag();

        if (cache == null) {
            cache = new SparseArray<T>();
            parent.setTag(cache);
        }
        // Read the item.
        T view = cache.get(id);
        // An id that finds no view stays null in the cache and is looked up again on the next
        // call.
        if (view == null) {
            view = (T) parent.findViewById(id);
            cache.put(id, view);
        }
        return view;
    }
}

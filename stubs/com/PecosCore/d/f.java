// Stand-in for the maker's data library (com.PecosCore): items kept by id, in insertion order.
package com.PecosCore.d;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class f<T> {

    private final LinkedHashMap<Integer, T> items = new LinkedHashMap<>();

    /** Adds the item under its id; an id already there has its item replaced. */
    public void a(T item, int id) {
        items.put(id, item);
    }

    /** The number of items. */
    public int b() {
        return items.size();
    }

    /** The items, in the order they were added. */
    public ArrayList<T> a() {
        return new ArrayList<>(items.values());
    }
}

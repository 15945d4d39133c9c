// Stand-in for the maker's data library (com.PecosCore): the rows of a table by their id.
package com.PecosCore.index;

import java.util.HashMap;
import java.util.Map;

public class IdIndex {

    private final Map<Integer, Integer> rows = new HashMap<>();

    public void put(int id, int row) {
        rows.put(id, row);
    }

    public boolean contains(int id) {
        return rows.containsKey(id);
    }

    /** The row of the id, or -1 for an id not in the table. */
    public int indexOf(int id) {
        return rows.getOrDefault(id, -1);
    }
}

// Stand-in for the maker's data library (com.PecosCore): a store of rows with a table's columns,
// held in memory. close() ends appending; reading and setInt go on.
package com.PecosCore.Data.storage.file;

import com.PecosCore.Data.DataTable;

import java.util.ArrayList;
import java.util.logging.Logger;

public class RowStore {

    private final DataTable layout;
    private final ArrayList<double[]> rows = new ArrayList<>();
    private boolean closed = false;

    /** A store of layout's columns; project, name and version only name it. */
    public RowStore(String project, String name, DataTable layout, int version) {
        this.layout = layout;
    }

    /** Adds every row of table, whose columns are the layout's. */
    public void append(DataTable table) {
        if (closed)
            throw new IllegalStateException("append to a closed row store");
        for (int row = 0; row < table.rowCount(); row++) {
            double[] values = new double[table.columnCount()];
            for (int column = 0; column < values.length; column++)
                values[column] = table.getDouble(row, column);
            rows.add(values);
        }
    }

    /** Ends appending; log is not used by this stand-in. */
    public void close(Logger log) {
        closed = true;
    }

    public long rowCount() {
        return rows.size();
    }

    public int columnIndex(String name) {
        return layout.columnIndex(name);
    }

    public int getInt(long row, int column) {
        return (int) rows.get((int) row)[column];
    }

    public float getFloat(long row, int column) {
        return (float) rows.get((int) row)[column];
    }

    public void setInt(long row, int column, int value) {
        rows.get((int) row)[column] = value;
    }
}

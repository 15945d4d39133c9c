// Stand-in for the maker's data library (com.PecosCore): a table of named numeric columns.
package com.PecosCore.Data;

import com.PecosCore.index.IdIndex;

public interface DataTable {

    /** Adds a column and gives its index; a name already there gives that column's index. */
    int addColumn(String name, ColumnType type);

    boolean hasColumn(String name);

    /** The column's index, or -1 when the table has no such column. */
    int columnIndex(String name);

    int columnCount();

    /** Adds a row of zeros and gives its index. */
    int addRow();

    int rowCount();

    int getInt(int row, int column);

    void setInt(int row, int column, int value);

    float getFloat(int row, int column);

    void setFloat(int row, int column, float value);

    double getDouble(int row, int column);

    /** True for a non-zero value. */
    boolean getBoolean(int row, int column);

    void setName(String name);

    /** The table's name. */
    String e();

    /** Drops the rows and keeps the columns; release also frees the rows' storage. */
    void clear(boolean release);

    /** An index over the column named the table's name + "ID". */
    IdIndex idIndex();

    /** Writes the whole table: name, columns and rows. */
    void a(DataBuffer buffer);

    /** Replaces this table's contents with a table that a(DataBuffer) wrote. */
    void b(DataBuffer buffer);
}

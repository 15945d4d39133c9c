// Stand-in for the maker's data library (com.PecosCore): the kinds of table column.
package com.PecosCore.Data;

public enum ColumnType {
    Int,
    Float,
    Double
}

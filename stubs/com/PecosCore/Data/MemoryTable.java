// Stand-in for the maker's data library (com.PecosCore): a DataTable held in memory, and the
// reader of CSV tables (a header row of names, then numeric cells).
package com.PecosCore.Data;

import com.PecosCore.index.IdIndex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MemoryTable implements DataTable {

    private String name = "";
    private final List<String> names = new ArrayList<>();
    private final List<ColumnType> types = new ArrayList<>();
    private ArrayList<double[]> rows = new ArrayList<>();

    public static MemoryTable readCsv(String path) throws IOException {
        List<String> lines = Files.readAllLines(Path.of(path));
        MemoryTable table = new MemoryTable();
        String[] header = lines.get(0).split(",");
        for (String column : header)
            table.addColumn(column.trim(), ColumnType.Int);
        for (String line : lines.subList(1, lines.size())) {
            if (line.isBlank())
                continue;
            String[] cells = line.split(",", -1);
            if (cells.length != header.length)
                throw new IOException(path + ": row of " + cells.length + " cells under " + header.length + " names");
            int row = table.addRow();
            for (int column = 0; column < cells.length; column++) {
                double value = Double.parseDouble(cells[column].trim());
                table.rows.get(row)[column] = value;
                if (value != Math.rint(value))
                    table.types.set(column, ColumnType.Double);
            }
        }
        return table;
    }

    @Override
    public int addColumn(String name, ColumnType type) {
        if (hasColumn(name))
            return columnIndex(name);
        names.add(name);
        types.add(type);
        for (int row = 0; row < rows.size(); row++)
            rows.set(row, Arrays.copyOf(rows.get(row), names.size()));
        return names.size() - 1;
    }

    @Override
    public boolean hasColumn(String name) {
        return names.contains(name);
    }

    @Override
    public int columnIndex(String name) {
        return names.indexOf(name);
    }

    @Override
    public int columnCount() {
        return names.size();
    }

    @Override
    public int addRow() {
        rows.add(new double[names.size()]);
        return rows.size() - 1;
    }

    @Override
    public int rowCount() {
        return rows.size();
    }

    @Override
    public int getInt(int row, int column) {
        return (int) rows.get(row)[column];
    }

    @Override
    public void setInt(int row, int column, int value) {
        rows.get(row)[column] = value;
    }

    @Override
    public float getFloat(int row, int column) {
        return (float) rows.get(row)[column];
    }

    @Override
    public void setFloat(int row, int column, float value) {
        rows.get(row)[column] = value;
    }

    @Override
    public double getDouble(int row, int column) {
        return rows.get(row)[column];
    }

    @Override
    public boolean getBoolean(int row, int column) {
        return rows.get(row)[column] != 0.0;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String e() {
        return name;
    }

    @Override
    public void clear(boolean release) {
        if (release)
            rows = new ArrayList<>();
        else
            rows.clear();
    }

    @Override
    public IdIndex idIndex() {
        int column = columnIndex(name + "ID");
        if (column < 0)
            throw new IllegalStateException("table " + name + " has no column " + name + "ID");
        IdIndex index = new IdIndex();
        for (int row = 0; row < rows.size(); row++)
            index.put(getInt(row, column), row);
        return index;
    }

    @Override
    public void a(DataBuffer buffer) {
        buffer.putString(name);
        buffer.i(names.size());
        for (int column = 0; column < names.size(); column++) {
            buffer.putString(names.get(column));
            buffer.i(types.get(column).ordinal());
        }
        buffer.i(rows.size());
        for (double[] row : rows)
            buffer.c(row);
    }

    @Override
    public void b(DataBuffer buffer) {
        name = buffer.getString();
        names.clear();
        types.clear();
        rows = new ArrayList<>();
        int columns = buffer.e();
        for (int column = 0; column < columns; column++) {
            names.add(buffer.getString());
            types.add(ColumnType.values()[buffer.e()]);
        }
        int count = buffer.e();
        for (int row = 0; row < count; row++)
            rows.add(buffer.s());
    }
}

/*
 * Unit tests of BinStatistics on a two-bin object built by filled(). They cover the per-bin means
 * from toBinTable, a round trip through writeTo and the DataBuffer constructor, and the statics
 * file written by saveToFile. shots builds a table named Shot whose ShotID column holds one row
 * per id.
 */
package com.velsato.mpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.PecosCore.Data.ColumnType;
import com.PecosCore.Data.DataBuffer;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.MemoryTable;
import com.PecosCore.d.f;
import com.PecosLibrary.e.f.b.e.b;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BinStatisticsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A shot table with the given ids, one row each. */
    private static DataTable shots(int... ids) {
        DataTable table = new MemoryTable();
        table.setName("Shot");
        int idColumn = table.addColumn("ShotID", ColumnType.Int);
        for (int id : ids)
            table.setInt(table.addRow(), idColumn, id);
        return table;
    }

    private static BinStatistics filled() {
        // Bin 0 ends with 2.0 and -4.0, plus 5.0 through mergeFrom: count 3, absolute sum 11 and
        // sum 3.
        BinStatistics stats = new BinStatistics(2);
        stats.reset();
        stats.accumulate(0, 2.0);
        stats.accumulate(0, -4.0);
        // Bin 2 lies past the last of two bins; the assertions expect it to change neither bin.
        stats.accumulate(2, 9.0);
        BinStatistics other = new BinStatistics(2);
        other.reset();
        other.accumulate(0, 5.0);
        stats.mergeFrom(other);
        return stats;
    }

    @Test
    public void binTableHoldsMeansPerIdAndEmptyBinsStayFinite() {
        // Bins follow the shot rows in order, so ids 10 and 20 get bins 0 and 1.
        f<b> table = filled().toBinTable(shots(10, 20));
        assertEquals(2, table.b());
        b full = table.a().get(0), empty = table.a().get(1);
        assertEquals(3.0, full.b, 1e-9);
        // The mean absolute residual is 11 / 3; the mean residual is 3 / 3 = 1.0.
        assertEquals(11.0 / 3.0, full.c, 1e-9);
        assertEquals(1.0, full.d, 1e-9);
        assertEquals(1.0, full.e, 1e-9);
        // An empty bin has a mean of exactly 0, not the NaN of 0 / 0.
        assertEquals(0.0, empty.d, 0.0);
        // A one-bin object that was never reset, set against two shots, gives null rather than a
        // table.
        assertNull(new BinStatistics(1).toBinTable(shots(10, 20)));
    }

    @Test
    public void writeToReadsBackAndAWrongMagicLeavesNoBins() {
        BinStatistics stats = filled();
        DataBuffer buffer = new DataBuffer();
        stats.writeTo(buffer);
        // y() gives the bytes written so far, and the constructor reads them back from the start.
        BinStatistics copy = new BinStatistics(new DataBuffer(ByteBuffer.wrap(buffer.y())));
        for (int bin = 0; bin < 2; bin++) {
            assertEquals(stats.getCount(bin), copy.getCount(bin), 0.0);
            assertEquals(stats.getAbsSum(bin), copy.getAbsSum(bin), 0.0);
            assertEquals(stats.getSum(bin), copy.getSum(bin), 0.0);
        }

        DataBuffer wrong = new DataBuffer();
        // A first int of 294456 is not accepted: the object keeps counts null instead of reading
        // bins.
        wrong.i(294456);
        wrong.i(1000);
        BinStatistics none = new BinStatistics(new DataBuffer(ByteBuffer.wrap(wrong.y())));
        assertNull(none.counts);
    }

    @Test
    public void saveToFileWritesHeaderAndOneRecordPerRow() throws Exception {
        File file = new File(folder.getRoot(), "ShotStatics.bin");
        filled().saveToFile(file.getPath(), shots(10, 20));
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            assertEquals(244, in.readInt());
            assertEquals(1000, in.readInt());
            assertEquals(2, in.readInt());
            assertEquals(10, in.readInt());
            assertEquals(3.0, in.readDouble(), 1e-9);
            // Two records of 36 bytes follow the 12-byte header.
            assertEquals(12 + 2 * 36, in.length());
        }
    }
}

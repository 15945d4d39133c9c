// Stand-in for the maker's data library (com.PecosCore): a project's trace table on disk, a CSV
// file (ShotID, ReceiverID, Killed and one column per pick version).
package com.PecosCore.Data.storage.file;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.MemoryTable;

import java.io.IOException;

public class RowStoreFile {

    private final RowStore store;

    public RowStoreFile(String path) throws IOException {
        DataTable table = MemoryTable.readCsv(path);
        store = new RowStore(path, "TraceTable", table, 1);
        store.append(table);
        store.close(null);
    }

    public RowStore getStore() {
        return store;
    }
}

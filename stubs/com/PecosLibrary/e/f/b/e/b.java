// Stand-in for the maker's refraction library (com.PecosLibrary): one bin's statics record.
package com.PecosLibrary.e.f.b.e;

import java.io.IOException;
import java.io.RandomAccessFile;

public class b {

    private final int id;
    /** The number of residuals. */
    public double b;
    /** The mean absolute residual. */
    public double c;
    /** The mean residual. */
    public double d;
    /** The static. */
    public double e;

    public b(int id) {
        this.id = id;
    }

    /** Writes the record: the id, then b, c, d and e. Only version 1000 is known. */
    public void a(RandomAccessFile file, int version) throws IOException {
        if (version != 1000)
            throw new IOException("unknown statics version " + version);
        file.writeInt(id);
        file.writeDouble(b);
        file.writeDouble(c);
        file.writeDouble(d);
        file.writeDouble(e);
    }
}

// Stand-in for the MPI runtime (package mpi): the element types of message buffers.
package mpi;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * This stub has only LONG and BYTE; Open MPI's Java bindings also define INT, DOUBLE and others.
 */
public class Datatype {

    /** Buffers of long[]. */
    public static final Datatype LONG = new Datatype(8);
    /** Buffers of byte[]. */
    public static final Datatype BYTE = new Datatype(1);

    private final int width;

    private Datatype(int width) {
        this.width = width;
    }

    byte[] pack(Object buf, int count) {
        if (this == BYTE)
            return Arrays.copyOf((byte[]) buf, count);
        ByteBuffer data = ByteBuffer.allocate(count * width);
        data.asLongBuffer().put((long[]) buf, 0, count);
        return data.array();
    }

    void unpack(byte[] data, Object buf, int count) throws IOException {
        if (data.length > count * width)
            throw new IOException("message of " + data.length / width + " elements truncated to " + count);
        if (this == BYTE)
            System.arraycopy(data, 0, buf, 0, data.length);
        else
            ByteBuffer.wrap(data).asLongBuffer().get((long[]) buf, 0, data.length / width);
    }
}

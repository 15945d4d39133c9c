// Stand-in for the maker's data library (com.PecosCore): a byte buffer that grows as it is
// written, or reads back the bytes it wraps.
package com.PecosCore.Data;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DataBuffer {

    private ByteBuffer data;

    /** An empty buffer to write. */
    public DataBuffer() {
        data = ByteBuffer.allocate(1024);
    }

    /** A buffer that reads the given bytes from their start. */
    public DataBuffer(ByteBuffer data) {
        this.data = data;
    }

    private ByteBuffer room(int bytes) {
        if (data.remaining() < bytes) {
            ByteBuffer larger = ByteBuffer.allocate(Math.max(2 * data.capacity(), data.position() + bytes));
            data.flip();
            larger.put(data);
            data = larger;
        }
        return data;
    }

    public void putDouble(double value) {
        room(8).putDouble(value);
    }

    public double getDouble() {
        return data.getDouble();
    }

    /** Writes an int. */
    public void i(int value) {
        room(4).putInt(value);
    }

    /** Reads an int. */
    public int e() {
        return data.getInt();
    }

    /** Writes an array of doubles, its length first. */
    public void c(double[] values) {
        i(values.length);
        for (double value : values)
            putDouble(value);
    }

    /** Reads an array that c(double[]) wrote. */
    public double[] s() {
        double[] values = new double[e()];
        for (int k = 0; k < values.length; k++)
            values[k] = getDouble();
        return values;
    }

    public void putString(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        i(bytes.length);
        room(bytes.length).put(bytes);
    }

    public String getString() {
        byte[] bytes = new byte[e()];
        data.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** The bytes written so far. */
    public byte[] y() {
        return Arrays.copyOf(data.array(), data.position());
    }
}

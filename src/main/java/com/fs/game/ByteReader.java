/*
 * Reads a byte array in order: setData installs the buffer and rewinds, then each read method
 * takes its width from the shared position, big-endian. Callers must therefore read fields in
 * exactly the order they were written. No bounds are checked, so reading past the end throws
 * ArrayIndexOutOfBoundsException.
 */
package com.fs.game;

/**
 * 字节读取器，用于从内存中按顺序读取二进制数据。
 */
public final class ByteReader {
    // 缓冲区和当前读取位置
    private byte[] buffer = null;
    private int pos = 0;

    /**
     * 设置要读取的数据缓冲区并重置位置。
     */
    public final void setData(byte[] b) {
        buffer = b;
        pos = 0;
    }

    /**
     * 读取一个有符号字节并推进位置。
     */
    public final byte readByte() {
        // The sign is kept, so byte 0xFF returns -1.
        return buffer[pos++];
    }

    /**
     * 读取一个 16 位短整型并推进位置。
     */
    public final short readShort() {
        // Masking each byte with 0xFF stops sign extension; bytes 0x01 0x02 give 258, while 0xFF
        // 0xFE give -2 after the short cast.
        short result = (short) (((buffer[pos] & 0xFF) << 8) | (buffer[pos + 1] & 0xFF));
        pos += 2;
        return result;
    }

    /**
     * 读取一个 32 位有符号整数并推进位置。
     */
    public final int readInt() {
        int result = ((buffer[pos] & 0xFF) << 24)
                | ((buffer[pos + 1] & 0xFF) << 16)
                | ((buffer[pos + 2] & 0xFF) << 8)
                | (buffer[pos + 3] & 0xFF);
        pos += 4;
        return result;
    }

    /**
     * 读取一个 64 位有符号整数并推进位置。
     */
    public final long readLong() {
        // Each byte is widened to long before shifting, because an int shift by 56 would wrap to a
        // shift by 24.
        long result = ((long) (buffer[pos] & 0xFF) << 56)
                | ((long) (buffer[pos + 1] & 0xFF) << 48)
                | ((long) (buffer[pos + 2] & 0xFF) << 40)
                | ((long) (buffer[pos + 3] & 0xFF) << 32)
                | ((long) (buffer[pos + 4] & 0xFF) << 24)
                | ((long) (buffer[pos + 5] & 0xFF) << 16)
                | ((long) (buffer[pos + 6] & 0xFF) << 8)
                | ((long) buffer[pos + 7] & 0xFF);
        pos += 8;
        return result;
    }

    /**
     * 读取一个 UTF-8 格式的字符串并推进位置。
     * 前 2 个字节为字符串的字节长度 n，后面为 n 个字节的编码数据。
     */
    public final String readString() {
        short count = readShort();
        StringBuffer s = new StringBuffer();

        // Picks a one, two or three byte sequence from the lead byte's high bits; for example E4
        // B8 AD yields (4<<12)|(0x38<<6)|0x2D = 0x4E2D.
        for (int p = pos, end = pos + count; p < end; ) {
            byte val = buffer[p];
            if ((val & 0x80) == 0) {
                s.append((char) val);
                ++p;
                continue;
            }
            if ((val & 0xE0) == 0xE0) {
                s.append((char) (((val & 0x0F) << 12)
                    | ((buffer[p + 1] & 0x3F) << 6)
                    | (buffer[p + 2] & 0x3F)));
                p += 3;
                continue;
            }
            if ((val & 0xC0) == 0xC0) {
                s.append((char) (((val & 0x1F) << 6)
                    | (buffer[p + 1] & 0x3F)));
                p += 2;
            }
        }
        // The position moves by the declared length, not by the number of bytes the loop consumed.
        pos += count;

        return s.toString();
    }

    /**
     * 跳过 i 个字节，将读取位置向后移动该值（相当于 InputStream 里面的 skip()）
     */
    public final void skip(int i) {
        pos += i;
    }

    /**
     * 读取一个字节，若为 1 返回 true，否则返回 false。
     */
    public final boolean readBoolean() {
        // Any value other than 1, such as 2, reads as false.
        return readByte() == 1;
    }
}

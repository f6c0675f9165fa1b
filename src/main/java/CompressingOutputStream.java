import java.io.IOException;
import java.io.OutputStream;

public class CompressingOutputStream extends OutputStream {

    // buffered positions must fit the short values of the match finder
    private static final int MAX_BLOCK = 32767;
    // earlier positions tried for each match
    private static final int MAX_TRIES = 64;

    private OutputStream sink;
    // how far back a match may start
    private int window;
    // key: the next three bytes, values: the earlier positions where they stood
    private IntShortMultiMap matches;
    private byte[] inBuf;
    private int inCount = 0;
    private int checksum = 0;
    private int[] crcTable = new int[256];
    private long totalIn = 0;
    private int[] litCodes = new int[286];
    private byte[] litLengths = new byte[286];
    private int[] distCodes = new int[30];
    private byte[] distLengths = new byte[30];
    // bits not yet written, least significant first, and how many
    private int bitBuffer = 0, bitCount = 0;

    public CompressingOutputStream(OutputStream out, int size, int mode, int window, int capacity) throws IOException {
        sink = out;
        this.window = window;
        matches = new IntShortMultiMap(capacity);
        inBuf = new byte[size < MAX_BLOCK ? size : MAX_BLOCK];
        Huffman.buildTables(litCodes, litLengths, distCodes, distLengths);
        if (mode == 1) {
            // gzip member header: deflate, no flags, no time, unknown OS
            sink.write(new byte[] {0x1f, (byte) 0x8b, 8, 0, 0, 0, 0, 0, 0, (byte) 255});
        }
    }

    public void write(int b) throws IOException {
        if (inCount == inBuf.length) {
            writeBlock(false);
        }
        inBuf[inCount++] = (byte) b;
    }

    public void close() throws IOException {
        writeBlock(true);
        // trailer on a byte boundary: the checksum followed by the uncompressed size
        putBits(0, 8 - bitCount & 7);
        putBits(checksum, 16);
        putBits(checksum >>> 16, 16);
        putBits((int) totalIn, 16);
        putBits((int) (totalIn >>> 16), 16);
        sink.close();
    }

    // Writes what is buffered as one block of fixed codes: literals, and lengths with
    // distances back to the latest earlier position that starts with the same three bytes
    private void writeBlock(boolean last) throws IOException {
        checksum = Huffman.updateChecksum(crcTable, checksum, inBuf, 0, inCount);
        totalIn += inCount;
        putBits(last ? 1 : 0, 1);
        putBits(1, 2);
        int pos = 0;
        while (pos < inCount) {
            int length = 0, distance = 0;
            IntShortEntry e = pos + 2 < inCount ? matches.get(key(pos)) : null;
            for (int i = e == null ? -1 : e.count - 1; i >= 0 && i >= e.count - MAX_TRIES; i--) {
                int start = e.values[i];
                if (pos - start > window) {
                    break;
                }
                int l = 0;
                while (l < 258 && pos + l < inCount && inBuf[start + l] == inBuf[pos + l]) {
                    l++;
                }
                if (l > length) {
                    length = l;
                    distance = pos - start;
                }
            }
            if (length < 3) {
                length = 1;
                putCode(litCodes[inBuf[pos] & 255], litLengths[inBuf[pos] & 255]);
            } else {
                putCoded(length, Huffman.LENGTH_TABLE, litCodes, litLengths, 257);
                putCoded(distance, Huffman.DIST_TABLE, distCodes, distLengths, 0);
            }
            for (int end = pos + length; pos < end; pos++) {
                if (pos + 2 < inCount) {
                    matches.put(key(pos), (short) pos);
                }
            }
        }
        putCode(litCodes[256], litLengths[256]);
        matches.clear();
        inCount = 0;
    }

    private int key(int pos) {
        return (inBuf[pos] & 255) << 16 | (inBuf[pos + 1] & 255) << 8 | inBuf[pos + 2] & 255;
    }

    // Writes the code of the last table entry whose base value does not pass value, then its extra bits
    private void putCoded(int value, int[] table, int[] codes, byte[] lengths, int first) throws IOException {
        int k = table.length / 2 - 1;
        while (table[2 * k + 1] > value) {
            k--;
        }
        putCode(codes[first + k], lengths[first + k]);
        putBits(value - table[2 * k + 1], table[2 * k]);
    }

    // Huffman codes go out most significant bit first
    private void putCode(int code, int length) throws IOException {
        int reversed = 0;
        for (int i = 0; i < length; i++) {
            reversed = reversed << 1 | code >> i & 1;
        }
        putBits(reversed, length);
    }

    private void putBits(int value, int count) throws IOException {
        bitBuffer |= (value & (1 << count) - 1) << bitCount;
        bitCount += count;
        while (bitCount >= 8) {
            sink.write(bitBuffer);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }
}

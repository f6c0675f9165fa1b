import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class Huffman {

    // {extra bits, base length} for the length codes 257 to 285
    public static final int[] LENGTH_TABLE = new int[] {
        0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10,
        1, 11, 1, 13, 1, 15, 1, 17, 2, 19, 2, 23, 2, 27, 2, 31,
        3, 35, 3, 43, 3, 51, 3, 59, 4, 67, 4, 83, 4, 99, 4, 115,
        5, 131, 5, 163, 5, 195, 5, 227, 0, 258};

    // {extra bits, base distance} for the distance codes 0 to 29
    public static final int[] DIST_TABLE = new int[] {
        0, 1, 0, 2, 0, 3, 0, 4, 1, 5, 1, 7, 2, 9, 2, 13,
        3, 17, 3, 25, 4, 33, 4, 49, 5, 65, 5, 97, 6, 129, 6, 193,
        7, 257, 7, 385, 8, 513, 8, 769, 9, 1025, 9, 1537, 10, 2049, 10, 3073,
        11, 4097, 11, 6145, 12, 8193, 12, 12289, 13, 16385, 13, 24577};

    // Reads a gzip member header up to the deflate data
    public static void skipHeader(InputStream in) throws IOException {
        if (readByte(in) != 0x1f || readByte(in) != 0x8b || readByte(in) != 8) {
            throw new IOException("0");
        }
        int flags = readByte(in);
        // MTIME, XFL and OS
        skip(in, 6);
        if ((flags & 4) != 0) {
            skip(in, readByte(in) | readByte(in) << 8);
        }
        // FNAME and FCOMMENT end with a zero byte
        for (int bit = 8; bit <= 16; bit <<= 1) {
            if ((flags & bit) != 0) {
                while (readByte(in) != 0) {
                }
            }
        }
        if ((flags & 2) != 0) {
            skip(in, 2);
        }
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b == -1) {
            throw new EOFException();
        }
        return b;
    }

    private static void skip(InputStream in, int n) throws IOException {
        for (int i = 0; i < n; i++) {
            readByte(in);
        }
    }

    // CRC-32 of gzip, carried on from crc; the table is filled on first use
    public static int updateChecksum(int[] crcTable, int crc, byte[] buf, int off, int len) {
        if (crcTable[1] == 0) {
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xedb88320 ^ c >>> 1 : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        int c = ~crc;
        for (int i = off; i < off + len; i++) {
            c = crcTable[(c ^ buf[i]) & 255] ^ c >>> 8;
        }
        return ~c;
    }

    // Counts the codes of each length and leaves the first code of length n in codes[n]
    public static void computeCodes(int[] codes, byte[] lengths) {
        int[] count = new int[16];
        for (int i = 0; i < lengths.length; i++) {
            count[lengths[i]]++;
        }
        count[0] = 0;
        int code = 0;
        for (int n = 1; n < 16; n++) {
            code = code + count[n - 1] << 1;
            codes[n] = code;
        }
    }

    // Hands each symbol, in order, the next code of its length
    public static void assignCodes(int[] codes, byte[] lengths) {
        int[] next = new int[16];
        System.arraycopy(codes, 0, next, 0, 16);
        for (int i = 0; i < lengths.length; i++) {
            codes[i] = lengths[i] == 0 ? 0 : next[lengths[i]]++;
        }
    }

    // The fixed codes of block type 1; the unused literal/length codes 286 and 287 count too
    public static void buildTables(int[] litCodes, byte[] litLengths, int[] distCodes, byte[] distLengths) {
        int[] codes = new int[288];
        byte[] lengths = new byte[288];
        for (int i = 0; i < lengths.length; i++) {
            lengths[i] = (byte) (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8);
        }
        computeCodes(codes, lengths);
        assignCodes(codes, lengths);
        System.arraycopy(codes, 0, litCodes, 0, litCodes.length);
        System.arraycopy(lengths, 0, litLengths, 0, litLengths.length);
        for (int i = 0; i < distLengths.length; i++) {
            distLengths[i] = 5;
        }
        computeCodes(distCodes, distLengths);
        assignCodes(distCodes, distLengths);
    }

    // A binary tree of two shorts a node, for bit 0 and bit 1, with the root at 0:
    // a positive entry is the next node, a negative one -(symbol + 1), 0 no code
    public static void buildDecodeTable(int[] codes, byte[] lengths, int[] symbols, short[] table) {
        for (int i = 0; i < table.length; i++) {
            table[i] = 0;
        }
        int nodes = 1;
        for (int i = 0; i < lengths.length; i++) {
            int node = 0;
            for (int bit = lengths[i] - 1; bit >= 0; bit--) {
                int entry = node * 2 + (codes[i] >> bit & 1);
                if (bit == 0) {
                    table[entry] = (short) -(symbols[i] + 1);
                } else {
                    if (table[entry] == 0) {
                        table[entry] = (short) nodes++;
                    }
                    node = table[entry];
                }
            }
        }
    }

    // Takes one code off the bit buffer, its most significant bit first
    public static int decodeSymbol(long[] bitBuffer, short[] table) throws IOException {
        int node = 0;
        while (true) {
            int entry = table[node * 2 + (int) (bitBuffer[0] & 1)];
            bitBuffer[0] >>>= 1;
            bitBuffer[1]--;
            if (entry < 0) {
                return -entry - 1;
            }
            if (entry == 0) {
                throw new IOException("5");
            }
            node = entry;
        }
    }
}

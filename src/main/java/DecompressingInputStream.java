/*
 * Inflates a DEFLATE stream read from source on demand, exposing the result as an InputStream.
 * Each read, available or skip call drains outBuf between readPos and writePos and calls decode
 * when the unread part is short. decode first moves unread bytes to the front of outBuf, then runs
 * the block state machine. readBlockHeader parses each block header and builds the literal/length
 * and distance decode tables. decode emits literals and copies back-references through a 32 KB
 * circular window. After the last block it reads a trailer holding a checksum and a size, compares
 * them with running totals, and throws on a mismatch.
 */
import java.io.IOException;
import java.io.InputStream;

public class DecompressingInputStream extends InputStream {

    private InputStream source;
    private boolean eof;
    // 0 = block header, 1 = block data, 2 = trailer, 3 = finished
    private byte blockState;
    private boolean verifyChecksum;
    private boolean checksumValid;
    private int checksum, wrapMode;
    private int[] crcTable = new int[256];
    private boolean lastBlock;
    private int blockType;
    /**
     * Circular history of recent output; positions wrap with & 32767, so after position 32767
     * comes 0.
     */
    private byte[] window = new byte[32768];
    private int windowPos = 0;
    private long totalOut = 0;
    /**
     * Decoded bytes; readPos to writePos is unread, and blockStart marks where the current decode
     * call began writing, so totals and checksum only count new bytes.
     */
    byte[] outBuf;
    private int bufSize;
    int writePos = 0, blockStart = 0, readPos = 0;
    /**
     * Bytes of the current stored block not yet copied.
     */
    private int storedRemaining;
    // [0] = bit buffer, [1] = number of valid bits in it
    long[] bitBuffer = new long[2];
    short[] litLenTable;
    short[] distTable;
    byte[] readBuf = new byte[8];

    public DecompressingInputStream(InputStream in, int size, int mode, boolean checksum) throws IOException {
        source = in;
        eof = false;
        blockState = 0;
        verifyChecksum = checksum;
        wrapMode = mode;
        bitBuffer = new long[2];
        litLenTable = new short[1152];
        distTable = new short[128];
        bufSize = size;
        // The extra 300 bytes are headroom: decode keeps filling only while more than 300 bytes
        // are free.
        outBuf = new byte[bufSize + 300];
        // In mode 1 the leading header is skipped before any bits are read.
        if (wrapMode == 1) {
            Huffman.skipHeader(in);
        }
        this.checksum = 0;
    }

    public void close() throws IOException {
        source.close();
        bitBuffer = null;
        litLenTable = null;
        distTable = null;
    }

    /**
     * Copies size bytes starting at winPos, wrapping at the window end; for example, winPos 32760
     * with size 20 takes 8 bytes from the end and 12 from the start.
     */
    private void copyFromWindow(int winPos, int size, byte[] buffer, int bufPos) {
        if (winPos + size < window.length) {
            System.arraycopy(window, winPos, buffer, bufPos, size);
        } else {
            System.arraycopy(window, winPos, buffer, bufPos, window.length - winPos);
            System.arraycopy(window, 0, buffer, window.length - winPos + bufPos, size - (window.length - winPos));
        }
    }

    private void copyToWindow(int winPos, int size, byte[] buffer, int bufPos) {
        if (size + winPos < window.length) {
            System.arraycopy(buffer, bufPos, window, winPos, size);
        } else {
            System.arraycopy(buffer, bufPos, window, winPos, window.length - winPos);
            System.arraycopy(buffer, bufPos + (window.length - winPos), window, 0, size - (window.length - winPos));
        }
    }

    private void decode() throws IOException {
        int l = 0, distance = 0, offset = 0;
        byte[] infl = window;
        byte[] out = outBuf;
        // Compacts unread bytes to the front, for example readPos 100 and writePos 150 move 50
        // bytes to 0..49, leaving writePos 50.
        System.arraycopy(out, readPos, out, 0, writePos - readPos);
        writePos -= readPos;
        readPos = 0;
        blockStart = writePos;
        // Inside a stored block the data comes raw from source, so bits are only topped up
        // otherwise.
        if (storedRemaining == 0 && bitBuffer[1] < 15) {
            fillBits();
        }
        // Stops when free space reaches 300 bytes, when no bits or stored bytes remain, or once
        // the trailer is done.
        while (out.length - writePos > 300 && (bitBuffer[1] > 0 || storedRemaining > 0) && blockState != 3) {
            if (blockState == 0) {
                readBlockHeader();
            }
            if (blockState == 1) {
                if (blockType == 0) {
                    if (storedRemaining > 0) {
                        // Copies as many stored bytes as fit, bounded by what remains; source may
                        // return fewer, and storedRemaining drops by the actual count.
                        l = out.length - writePos > storedRemaining ? storedRemaining : out.length - writePos;
                        l = source.read(out, writePos, l);
                        storedRemaining -= l;
                        copyToWindow(windowPos, l, out, writePos);
                        writePos += l;
                        windowPos = windowPos + l & 32767;
                    } else {
                        if (lastBlock) {
                            blockState = 2;
                        } else {
                            blockState = 0;
                        }
                        if (bitBuffer[1] < 15) {
                            fillBits();
                        }
                    }
                } else {
                    if (bitBuffer[1] < 15) {
                        fillBits();
                    }
                    // Symbols 0 to 255 are literals, 256 ends the block, and 257 to 285 select a
                    // match length.
                    int lit = Huffman.decodeSymbol(bitBuffer, litLenTable);
                    if (lit <= 255) {
                        infl[windowPos] = (byte) lit;
                        windowPos = windowPos + 1 & 32767;
                        out[writePos] = (byte) lit;
                        writePos++;
                    } else if (lit == 256) {
                        if (lastBlock) {
                            blockState = 2;
                        } else {
                            blockState = 0;
                        }
                    } else {
                        if (lit > 285) {
                            throw new IOException("1");
                        }
                        // LENGTH_TABLE holds pairs of extra-bit count and base length at index
                        // (lit - 257) * 2; the extra bits are added to the base.
                        l = readBits(Huffman.LENGTH_TABLE[(lit - 257 << 1)]) + Huffman.LENGTH_TABLE[(lit - 257 << 1) + 1];
                        if (bitBuffer[1] < 15) {
                            fillBits();
                        }
                        lit = Huffman.decodeSymbol(bitBuffer, distTable);
                        if (lit > 29) {
                            throw new IOException("1");
                        }
                        // DIST_TABLE uses the same pair layout, indexed by distance symbol * 2.
                        distance = readBits(Huffman.DIST_TABLE[(lit << 1)]) + Huffman.DIST_TABLE[(lit << 1) + 1];
                        offset = windowPos - distance;
                        // Wraps the source position back into the window when the distance reaches
                        // past position 0.
                        offset = offset < 0 ? offset + infl.length : offset;
                    	int i, k, m;
                        // Copies in chunks of distance bytes from the same offset, so overlapping
                        // matches repeat their pattern; for example, length 10 with distance 3
                        // gives k = 3 chunks of 3 and m = 1 trailing byte.
                        for (i = 0, k = l / distance, m = l - distance * k; i < k; i++) {
                            copyFromWindow(offset, distance, out, writePos);
                            copyToWindow(windowPos, distance, out, writePos);
                            writePos += distance;
                            windowPos = windowPos + distance & 32767;
                        }
                        copyFromWindow(offset, m, out, writePos);
                        copyToWindow(windowPos, m, out, writePos);
                        writePos += m;
                        windowPos = windowPos + m & 32767;
                    }
                    if (bitBuffer[1] < 15) {
                        fillBits();
                    }
                }
            }
            if (blockState == 2) {
                blockState = 3;
                // The running size is kept to 32 bits, matching the 4-byte size in the trailer.
                totalOut = totalOut + writePos - blockStart & 4294967295L;
                if (verifyChecksum) {
                    checksum = Huffman.updateChecksum(crcTable, checksum, out, blockStart, writePos - blockStart);
                }
                // trailer: checksum followed by the uncompressed size
                readBits(bitBuffer[1] & 7);
                // Both trailer values are 4 bytes, least significant byte first.
                int storedCrc = readBits(8) | readBits(8) << 8 | readBits(8) << 16 | readBits(8) << 24;
                int storedSize = readBits(8) | readBits(8) << 8 | readBits(8) << 16 | readBits(8) << 24;
                checksumValid = storedSize == totalOut;
                // The size must always match; the checksum is only compared when verifyChecksum
                // was requested.
                checksumValid &= verifyChecksum ? checksum == storedCrc : true;
                if (!checksumValid) {
                    throw new IOException("2");
                }
            }
        }
        // When decoding paused mid-stream, this call's output still has to be added to the size
        // and checksum; the finished case already did so above.
        if (blockState != 3) {
            totalOut = totalOut + writePos - blockStart & 4294967295L;
            if (verifyChecksum) {
                checksum = Huffman.updateChecksum(crcTable, checksum, out, blockStart, writePos - blockStart);
            }
        }
    }

    private void readBlockHeader() throws IOException {
        int[] distCodes = new int[30];
        int[] distSymbols = new int[30];
        byte[] distLengths = new byte[30];
        int[] litCodes = new int[286];
        int[] litSymbols = new int[286];
        byte[] litLengths = new byte[286];
        // One final-block bit, then a 2-bit type: 0 stored, 1 fixed codes, 2 dynamic codes; 3 is
        // rejected.
        lastBlock = readBits(1) == 1;
        blockType = readBits(2);
        if (blockType == 3) {
            throw new IllegalArgumentException();
        }
        if (blockType == 1) {
            Huffman.buildTables(litCodes, litLengths, distCodes, distLengths);
            int i = 0;
            for (; i < 286; i++) {
                litSymbols[i] = i;
            }
            for (i = 0; i < 30; i++) {
                distSymbols[i] = i;
            }
            Huffman.buildDecodeTable(litCodes, litLengths, litSymbols, litLenTable);
            Huffman.buildDecodeTable(distCodes, distLengths, distSymbols, distTable);
        } else if (blockType == 2) {
            // Counts of literal/length codes (257 + hlit, at most 286), distance codes (1 + hdist,
            // at most 30) and code-length codes (4 + hclen).
            int hlit = readBits(5);
            int hdist = readBits(5);
            int hclen = readBits(4);
            if (hlit + 257 > 286 || hdist + 1 > 30) {
                throw new IOException("4");
            }
            int i = 0;
            // Code-length code lengths arrive 3 bits each in this DEFLATE order; entries not sent
            // stay 0.
            int[] lengthOrder = new int[] {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
            int[] symbols = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
            byte[] lengths = new byte[19];
            int[] codeLengthCodes = new int[19];
            for (; i < hclen + 4; i++) {
                lengths[lengthOrder[i]] = (byte)readBits(3);
            }
            Huffman.computeCodes(codeLengthCodes, lengths);
            Huffman.assignCodes(codeLengthCodes, lengths);
            short[] decodingTable = new short[76];
            Huffman.buildDecodeTable(codeLengthCodes, lengths, symbols, decodingTable);
            for (i = 0; i < litLengths.length; i++) {
                litLengths[i] = 0;
            }
            for (i = 0; i < distLengths.length; i++) {
                distLengths[i] = 0;
            }
            // kept across symbols so that code 16 repeats the previous length
            byte lengthSymbol = 0;
            for (i = 0; i < hlit + 257 + (hdist + 1);) {
                int l = 0;
                if (bitBuffer[1] < 15) {
                    fillBits();
                }
                l = Huffman.decodeSymbol(bitBuffer, decodingTable);
                // 0 to 15 is a length used once; 16 repeats the previous length 3 to 6 times; 17
                // writes 3 to 10 zeros; 18 writes 11 to 138 zeros.
                if (l < 16) {
                    lengthSymbol = (byte) l;
                    l = 1;
                } else if (l == 16) {
                    l = 3 + readBits(2);
                } else if (l == 17) {
                    l = 3 + readBits(3);
                    lengthSymbol = 0;
                } else if (l == 18) {
                    l = 11 + readBits(7);
                    lengthSymbol = 0;
                }
                // A run may not go past the total number of lengths announced.
                if (i + l > hlit + 257 + (hdist + 1)) {
                    throw new IOException("4");
                }
                int j = 0;
                while (j < l) {
                    // The literal and distance lengths form one sequence; for example, with hlit
                    // 0, index 257 is distance code 0.
                    if (i < hlit + 257) {
                        litLengths[i] = lengthSymbol;
                    } else {
                        distLengths[i - (hlit + 257)] = lengthSymbol;
                    }
                    j++;
                    i++;
                }
            }
            Huffman.computeCodes(litCodes, litLengths);
            for (i = 0; i < litSymbols.length; i++) {
                litSymbols[i] = i;
            }
            Huffman.assignCodes(litCodes, litLengths);
            Huffman.buildDecodeTable(litCodes, litLengths, litSymbols, litLenTable);
            for (i = 0; i < distSymbols.length; i++) {
                distSymbols[i] = i;
            }
            Huffman.computeCodes(distCodes, distLengths);
            Huffman.assignCodes(distCodes, distLengths);
            Huffman.buildDecodeTable(distCodes, distLengths, distSymbols, distTable);
        } else {
            // stored block: byte-aligned length and its complement
            readBits(bitBuffer[1] & 7);
            // LEN is followed by its complement NLEN, so their sum must be 65535.
            storedRemaining = readBits(8) | readBits(8) << 8;
            if (bitBuffer[1] < 15) {
                fillBits();
            }
            if (storedRemaining + (readBits(8) | readBits(8) << 8) != 65535) {
                throw new IOException("3");
            }
            int i = 0;
            // Bytes already held in the bit buffer are consumed here; decode reads the rest of the
            // block straight from source.
            while (bitBuffer[1] != 0 && storedRemaining > 0) {
                i = readBits(8);
                window[windowPos] = (byte) i;
                windowPos = windowPos + 1 & 32767;
                outBuf[writePos] = (byte) i;
                writePos++;
                storedRemaining--;
            }
        }
        blockState = 1;
        litCodes = distCodes = litSymbols = distSymbols = null;
        litLengths = distLengths = null;
    }

    /**
     * Takes the lowest usedBits bits; for example, with buffer 1011 in binary, readBits(2) returns
     * 3 and leaves 10. A request for 0 bits returns 0, which the byte-alignment calls rely on when
     * already aligned.
     */
    private int readBits(long usedBits) throws IOException {
        if (usedBits == 0) {
            return 0;
        }
        if (bitBuffer[1] < usedBits) {
            fillBits();
        }
        int bits = (int) (bitBuffer[0] & (1 << (int) usedBits) - 1);
        bitBuffer[0] >>>= (int) usedBits;
        bitBuffer[1] -= usedBits;
        return bits;
    }

    private void fillBits() throws IOException {
        if (!eof) {
            // Reads 7 - count/8 whole bytes so the 64-bit buffer cannot overflow; for example, 10
            // buffered bits fetch 6 bytes for a total of 58.
            int l = (int) (8 - bitBuffer[1] / 8 - 1);
            l = source.read(readBuf, 0, l);
            if (l == -1) {
                eof = true;
            }
            for (int i = 0; i < l; i++) {
                // Clears the 8 target bits before ORing in the byte, which is first turned from
                // signed to 0 to 255.
                bitBuffer[0] &= (~(255L << (int) bitBuffer[1]));
                if (readBuf[i] < 0) {
                    bitBuffer[0] |= (long) (readBuf[i] + 256) << (int) bitBuffer[1];
                } else {
                    bitBuffer[0] |= (long) (readBuf[i]) << (int) bitBuffer[1];
                }
                bitBuffer[1] += 8;
            }
        }
    }

    /**
     * Tops up the buffer when the unread part is below capacity, then reports how many bytes are
     * unread.
     */
    public int available() throws IOException {
        if (writePos - readPos < outBuf.length - 300) {
            decode();
        }
        return writePos - readPos;
    }

    /**
     * Skips by reading into a scratch buffer, stopping early at end of stream or once the trailer
     * is done.
     */
    public long skip(long n) throws IOException {
        long skipped = 0;
        byte[] b = new byte[bufSize];
        while (skipped < n && blockState != 3) {
            int l = read(b, 0, n - skipped < b.length ? (int) (n - skipped) : b.length);
            if (l == -1) {
                break;
            }
            skipped += l;
        }
        return skipped;
    }

    public int read() throws IOException {
        if (writePos - readPos == 0) {
            decode();
        }
        if (writePos - readPos == 0 && (eof || blockState == 3)) {
            return -1;
        }
        // Converts the signed stored byte to the 0 to 255 range that read() must return.
        return outBuf[readPos++] + 256 & 255;
    }

    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (writePos - readPos < outBuf.length - 300) {
            decode();
        }
        int available = available();
        int toCopy = length > available ? available : length;
        System.arraycopy(outBuf, readPos, buffer, offset, toCopy);
        readPos += toCopy;
        // A call that copies no bytes reports -1.
        return toCopy != 0 ? toCopy : -1;
    }
}

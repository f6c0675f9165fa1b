/*
 * Checks EditorController's gzip codec against java.util.zip both ways. GZIPOutputStream output at
 * set levels, with its first block type asserted, must come back through decompress, also with
 * optional header fields spliced in, while a flipped checksum bit or plain bytes must throw.
 * compress output must be read back by GZIPInputStream and decompress alike and must shrink the
 * repetitive sample text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/** The gzip codec of the index, against java.util.zip. */
public class CodecTest {

    static final byte[] TEXT;

    static {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            text.append("M\u00e0u ").append(i % 13).append(": \u0110i\u1ec1u ch\u1ec9nh m\u00e0u ").append(i * 7919 % 1000).append('\n');
        }
        TEXT = text.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** gzip of data at level, whose first block must be of blockType. */
    static byte[] gzip(byte[] data, final int level, int blockType) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // def is the protected Deflater of DeflaterOutputStream; the instance initializer sets its
        // level before any data is written, level 0 giving stored blocks.
        GZIPOutputStream gzip = new GZIPOutputStream(out) {
            {
                def.setLevel(level);
            }
        };
        gzip.write(data);
        gzip.close();
        byte[] gz = out.toByteArray();
        // Byte 10 is the first after the plain 10-byte header, and its bits 1 and 2 hold the
        // deflate block type, so each caller gets the block type it means to test.
        assertEquals(blockType, gz[10] >> 1 & 3);
        return gz;
    }

    static byte[] gunzip(byte[] data) throws IOException {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void decompressReadsDynamicStoredAndFixedBlocks() throws IOException {
        byte[] shortText = "\u0110\u00e3 l\u01b0u! \u00ff\u00fe".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        assertArrayEquals(TEXT, EditorController.decompress(gzip(TEXT, 6, 2)));
        assertArrayEquals(TEXT, EditorController.decompress(gzip(TEXT, 0, 0)));
        assertArrayEquals(shortText, EditorController.decompress(gzip(shortText, 6, 1)));
        DecompressingInputStream in = new DecompressingInputStream(new ByteArrayInputStream(gzip(TEXT, 6, 2)), 1024, 1, true);
        assertEquals(5, in.skip(5));
        assertEquals(TEXT[5], in.read());
    }

    @Test
    public void decompressSkipsTheOptionalHeaderParts() throws IOException {
        byte[] gz = gzip(TEXT, 6, 2);
        ByteArrayOutputStream named = new ByteArrayOutputStream();
        named.write(gz, 0, 10);
        named.write(new byte[] {3, 0, 'x', 'y', 'z'});
        named.write("theme.idx\0a comment\0".getBytes("US-ASCII"));
        named.write(new byte[] {0x12, 0x34});
        named.write(gz, 10, gz.length - 10);
        byte[] withParts = named.toByteArray();
        // Flag byte 3 becomes 30, FEXTRA 4, FNAME 8, FCOMMENT 16 and FHCRC 2, matching the parts
        // spliced in above in gzip order: an extra field of little-endian length 3, two zero-ended
        // strings, two header CRC bytes.
        withParts[3] = 4 | 8 | 16 | 2;
        assertArrayEquals(TEXT, EditorController.decompress(withParts));
    }

    @Test
    public void decompressRejectsAWrongChecksumAndNonGzip() throws IOException {
        byte[][] broken = {gzip(TEXT, 6, 2), TEXT};
        // length - 8 is the low byte of the trailer's CRC-32, which precedes the four-byte size;
        // one flipped bit must fail the check.
        broken[0][broken[0].length - 8] ^= 1;
        for (byte[] data : broken) {
            try {
                EditorController.decompress(data);
                fail();
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void compressWritesGzipThatBothReadersReadBack() throws IOException {
        byte[] mixed = new byte[60000];
        Random random = new Random(7);
        random.nextBytes(mixed);
        for (int i = 0; i < mixed.length; i++) {
            // In each 6000-byte stretch the first 3000 bytes copy TEXT and the rest stay random: i
            // = 6500 takes TEXT[500], i = 4000 keeps its random byte.
            if (i % 6000 < 3000) {
                mixed[i] = TEXT[i % 2000];
            }
        }
        byte[][] inputs = {{1, 2, (byte) 200}, TEXT, mixed};
        for (byte[] data : inputs) {
            byte[] gz = EditorController.compress(data);
            assertArrayEquals(data, gunzip(gz));
            assertArrayEquals(data, EditorController.decompress(gz));
        }
        assertTrue(EditorController.compress(TEXT).length < TEXT.length / 3);
    }
}

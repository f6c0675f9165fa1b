/*
 * Holds the contents of one colour document in static fields shared by the whole program: header
 * values, a colour table, and typed image entries. loadHeader parses the header, decompresses
 * every byte after the cover with EditorController.decompress, and passes the result to loadIndex,
 * which fills the colours and images and appends each image to imageList. saveHeader writes the
 * header fields in the order loadHeader reads them. saveIndex writes the uncompressed index in the
 * order loadIndex reads it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class ColorData {

	static public byte[] cover;
	static public int formatId;
	static public int heightHint;
	static public int widthHint;
	static public int colorCount;
	static public String producer;
	static public String name;	
	static public int[] colors;
	static public String info;
	static public byte[] imageTypes;
	static public byte[][] imageData;
	static public int imageCount;
	/**
	 * One entry per type-1 image, labelled by its slot number, so slot 3 shows as "3.png".
	 */
	static public List imageList = new List("Danh sách hình ảnh", Choice.IMPLICIT);

	static public void loadHeader(byte[] data) throws IOException {
		ByteArrayInputStream bin = null;
		DataInputStream din = null;
		try {
			bin = new ByteArrayInputStream(data);
			din = new DataInputStream(bin);
			formatId = din.readInt();
			widthHint = din.readInt();
			heightHint = din.readInt();
			name = din.readUTF();
			producer = din.readUTF();
			info = din.readUTF();
			// Read as unsigned 16 bits (0 to 65535), matching the writeShort of cover.length in
			// saveHeader.
			int coverSize = din.readUnsignedShort();
			cover = new byte[coverSize];
			din.readFully(cover);
			// the rest of the data is the compressed index
			byte[] buf = new byte[din.available()];
			din.readFully(buf);
			// The index is stored compressed, so it is expanded before loadIndex parses it.
			buf = EditorController.decompress(buf);
			loadIndex(buf);
		} catch (IOException ex) {
			bin.close();
			din.close();
			throw ex;
		} finally {
			bin.close();
			din.close();
		}
		System.gc();
	}

	static public byte[] saveHeader() throws IOException {
		ByteArrayOutputStream bout = null;
		DataOutputStream dos = null;
		try {
			bout = new ByteArrayOutputStream();
			dos = new DataOutputStream(bout);
			dos.writeInt(formatId);
			dos.writeInt(widthHint);
			dos.writeInt(heightHint);
			dos.writeUTF(name);
			dos.writeUTF(producer);
			dos.writeUTF(info);
			dos.writeShort(cover.length);
			dos.write(cover);
			return bout.toByteArray();
		} catch (IOException ex) {
			bout.close();
			dos.close();
		} finally {
			bout.close();
			dos.close();
		}
		return null;
	}

	static void loadIndex(byte[] data) throws IOException {
		ByteArrayInputStream bin = null;
		DataInputStream din = null;
		try {
			bin = new ByteArrayInputStream(data);
			din = new DataInputStream(bin);
			colorCount = din.readShort();
			colors = new int[colorCount];
			for (int i = 0; i < colorCount; i++) {
				colors[i] = din.readInt();
			}
			// imageCount is written with writeByte in saveIndex and read back with the signed
			// readByte.
			imageCount = din.readByte();
			imageData = new byte[imageCount][];
			imageTypes = new byte[imageCount];
			for (int i = 0; i < imageCount; i++) {
				imageTypes[i] = din.readByte();
				// Type 0 is an empty slot with no data, so its imageData entry stays null.
				if (imageTypes[i] == 0) {
					continue;
				} else if (imageTypes[i] == 1) {
					// Type 1 carries an unsigned 16-bit length followed by that many image bytes.
					imageData[i] = new byte[din.readUnsignedShort()];
					din.readFully(imageData[i]);
					imageList.append(i + ".png", Image.createImage(imageData[i], 0,
							imageData[i].length));
				} else {
					// Any other type stops the loop, so later slots keep type 0 and null data.
					bin.close();
					din.close();
					break;
				}
			}
		} catch (IOException ex) {
			bin.close();
			din.close();
			throw ex;
		} finally {
			bin.close();
			din.close();
		}
		System.gc();
	}

	static public byte[] saveIndex() throws IOException {
		ByteArrayOutputStream out = null;
		DataOutputStream dos = null;
		try {
			out = new ByteArrayOutputStream();
			dos = new DataOutputStream(out);
			// Same field order as loadIndex reads.
			dos.writeShort(colorCount);
			for (int i = 0; i < colorCount; i++)
				dos.writeInt(colors[i]);
			dos.writeByte(imageCount);
			for (int i = 0; i < imageCount; i++) {
				dos.writeByte(imageTypes[i]);
				if (imageTypes[i] == 0) {
					continue;
				} else if (imageTypes[i] == 1) {
					dos.writeShort(imageData[i].length);
					dos.write(imageData[i]);
				} else {
					// An unknown image type yields null instead of a partial index.
					return null;
				}
			}
			return out.toByteArray();
		} catch (IOException ex) {
			out.close();
			dos.close();
		} finally {
			out.close();
			dos.close();
		}
		return null;
	}

}

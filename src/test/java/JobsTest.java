/*
 * Drives the running MIDlet through Phone to test each user job end to end: browsing folders,
 * help, opening .uct themes built by Phone.theme, broken files, editing description and cover,
 * moving through the colour list by key codes, editing colours on the canvas, jumping, searching,
 * finding next, replacing icons and saving. All tests share one MIDlet and the static screens
 * controller, so each starts from roots or open, and each writes its files into a folder of its
 * own under card/.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** One test a job of JOBS.md, through the running MIDlet. */
public class JobsTest extends Phone {

    /**
     * Rows 1, 3 and 5 are the only labels containing "ab" (0xab0001, 0xab0003, 0xab0005), which
     * the search tests look for.
     */
    static final int[] MIXED = {0x111111, 0xab0001, 0x222222, 0xab0003, 0x333333, 0xab0005};

    @BeforeClass
    public static void startMidlet() throws Exception {
        start();
    }

    /**
     * Sorts in place and returns the same list, so screen order is kept out of the assertions.
     */
    static ArrayList<String> sorted(ArrayList<String> names) {
        Collections.sort(names);
        return names;
    }

    static ArrayList<String> labels() {
        ArrayList<String> labels = new ArrayList<String>();
        for (int i = 0; i < screens.colorList.size(); i++) {
            labels.add(screens.colorList.getString(i));
        }
        return labels;
    }

    /**
     * Reads the top-left pixel and drops the alpha byte, so it compares with plain 0xRRGGBB
     * values.
     */
    static int pixel(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static int focus() {
        return screens.colorList.getSelectedIndex();
    }

    /** Opens card/folder/t.uct holding colours and then the colour list (screen 1). */
    static ColorListScreen colourList(String folder, int[] colours) throws Exception {
        // The theme has a black cover and one icon; index 1 of screen 0, then index 0 of the next
        // list, must land on the colour list.
        Files.write(folder(folder).resolve("t.uct"), theme("Name", "Maker", "v1", png(0), colours, png(1)));
        open(folder, "t.uct");
        choose(1);
        assertSame(screens.colorList, choose(0));
        return screens.colorList;
    }

    static void search(String text, int direction) throws Exception {
        // Key 56 is KEY_NUM8 of MIDP; it must bring up a form with the search text as item 0 and a
        // direction choice as item 1.
        screens.colorList.keyPressed(56);
        Form form = (Form) current();
        ((TextField) form.get(0)).setString(text);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(direction, true);
        press(screens.okCommand);
    }

    static void jump(String row) throws Exception {
        // Key 53, KEY_NUM5, brings up a form whose first item takes the row number.
        screens.colorList.keyPressed(53);
        ((TextField) ((Form) current()).get(0)).setString(row);
        press(screens.okCommand);
    }

    @Test
    public void browseListsFoldersAndThemesAndGoesUp() throws Exception {
        Path dir = folder("browse");
        Files.createDirectories(dir.resolve("sub"));
        // Only the subfolder and the .uct files may be listed; notes.txt and c.png must be left
        // out.
        for (String name : new String[] {"a.uct", "b.uct", "notes.txt", "c.png"}) {
            Files.write(dir.resolve(name), new byte[1]);
        }
        roots();
        assertEquals(Arrays.asList("card/"), entries());
        choose("card/");
        choose("browse/");
        assertEquals(Arrays.asList("..", "a.uct", "b.uct", "sub/"), sorted(entries()));
        choose("sub/");
        // An empty folder still offers .. to go up.
        assertEquals(Arrays.asList(".."), entries());
        choose("..");
        assertEquals("card/browse/", ((List) current()).getTitle());
        press(screens.backCommand);
        assertEquals("card/", ((List) current()).getTitle());
        // .. at card/ leads back to the list of roots.
        choose("..");
        assertEquals(Arrays.asList("card/"), entries());
    }

    @Test
    public void helpShowsTheAboutFormUntilCancel() throws Exception {
        roots();
        // Help opens the about form and cancel returns to the file list.
        assertSame(screens.aboutForm, press(screens.helpCommand));
        assertSame(screens.fileList, press(screens.cancelCommand));
    }

    @Test
    public void openingAThemeListsItsColoursAndIcons() throws Exception {
        // Icon slot 1 is null, so the theme has icons in slots 0 and 2 only.
        Files.write(folder("open").resolve("t.uct"), theme("Name", "Maker", "v1", png(0xff0000),
                new int[] {0xff0000, 0x00ff80, 0x123456}, png(1), null, png(2)));
        List main = (List) open("open", "t.uct");
        assertEquals(0, screens.screenState);
        // Screen 0 is a list of two entries; index 1 of it, then index 1 of the next list, reach
        // the icon files.
        assertEquals(2, main.size());
        assertEquals(Arrays.asList("0xff0000", "0x00ff80", "0x123456"), labels());
        // Each colour row carries an icon filled with its colour, so row 1 shows 0x00ff80.
        assertEquals(0x00ff80, pixel(screens.colorList.icons[1]));
        choose(1);
        choose(1);
        // Icons are named by slot index, and the empty slot 1 gets no entry.
        assertEquals(Arrays.asList("0.png", "2.png"), entries());

        // icons of more than 32767 bytes, in an index of more than 100 KB
        BufferedImage noise = new BufferedImage(130, 130, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int i = 0; i < 130 * 130; i++) {
            noise.setRGB(i % 130, i / 130, random.nextInt());
        }
        ByteArrayOutputStream big = new ByteArrayOutputStream();
        ImageIO.write(noise, "png", big);
        // Three noise PNGs, each over 32767 bytes, push the index past 100 KB; theme stores each
        // length with writeShort, so the byte-exact read-back of slot 2 holds only if that length
        // is read as unsigned 16 bits.
        Files.write(folder("open").resolve("big.uct"), theme("Name", "Maker", "v1", png(0), new int[] {1},
                big.toByteArray(), big.toByteArray(), big.toByteArray()));
        open("open", "big.uct");
        assertEquals(0, screens.screenState);
        assertArrayEquals(big.toByteArray(), ColorData.imageData[2]);
    }

    @Test
    public void aBrokenThemeShowsTheWarningAndOpensNothing() throws Exception {
        Path dir = folder("broken");
        // Four bytes end right after the first int of the header.
        Files.write(dir.resolve("short.uct"), new byte[] {0, 0, 0, 1});
        ByteArrayOutputStream notGzip = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(notGzip);
        header.write(new byte[12]);
        header.writeUTF("Name");
        header.writeUTF("Maker");
        header.writeUTF("v1");
        header.writeShort(0);
        // A full header with an empty cover, followed by bytes that are not gzip, so only the
        // index is broken.
        header.writeBytes("plain text, not gzip");
        Files.write(dir.resolve("plain.uct"), notGzip.toByteArray());
        for (String name : new String[] {"short.uct", "plain.uct"}) {
            browse("broken");
            Alert alert = (Alert) choose(name);
            assertEquals(AlertType.WARNING, alert.getType());
            // Each broken file must give a warning alert and leave screen state 5, the state roots
            // shows.
            assertEquals(5, screens.screenState);
        }
    }

    @Test
    public void descriptionKeepsTextsOnOkAndDropsThemOnCancel() throws Exception {
        Files.write(folder("describe").resolve("t.uct"),
                theme("Name", "Maker", "v1", png(0x00ff00), new int[] {1, 2}, png(3)));
        open("describe", "t.uct");
        // Form items 0 to 2 hold name, producer and info and item 3 the cover image, which png
        // draws 8 pixels wide.
        Form form = (Form) choose(0);
        String[] texts = {"Name", "Maker", "v1"};
        for (int i = 0; i < 3; i++) {
            assertEquals(texts[i], ((TextField) form.get(i)).getString());
            ((TextField) form.get(i)).setString("new " + i);
        }
        assertEquals(8, ((ImageItem) form.get(3)).getImage().getWidth());
        // OK writes the edited texts into ColorData and returns to screen 0; the cancel below must
        // keep the saved name.
        press(screens.okCommand);
        assertEquals(0, screens.screenState);
        assertEquals("new 0 new 1 new 2", ColorData.name + " " + ColorData.producer + " " + ColorData.info);
        form = (Form) choose(0);
        ((TextField) form.get(0)).setString("dropped");
        press(screens.cancelCommand);
        assertEquals(0, screens.screenState);
        assertEquals("new 0", ColorData.name);

        // An empty cover gives a form of 4 items, one fewer than the get(4) of the cover test
        // needs.
        Files.write(folder("describe").resolve("none.uct"), theme("Name", "Maker", "v1", new byte[0], new int[] {1}));
        open("describe", "none.uct");
        assertEquals(4, ((Form) choose(0)).size());
    }

    @Test
    public void changingTheCoverPreviewsAndPicksAPng() throws Exception {
        Path dir = folder("cover");
        Files.createDirectories(dir.resolve("sub"));
        Files.write(dir.resolve("t.uct"), theme("Name", "Maker", "v1", png(0x0000ff), new int[] {1, 2}, png(3)));
        byte[] picked = png(0x00ff00);
        Files.write(dir.resolve("a.png"), png(0xff0000));
        Files.write(dir.resolve("b.png"), picked);
        Files.write(dir.resolve("notes.txt"), new byte[1]);
        Files.write(dir.resolve("broken.png"), new byte[1]);
        open("cover", "t.uct");
        // Item 4 of the description form is the item the change command is sent with.
        Item change = ((Form) choose(0)).get(4);
        screens.commandAction(screens.changeCommand, change);
        // The picker lists .., subfolders and every .png, even one that cannot be decoded, but not
        // notes.txt or the theme.
        assertEquals(Arrays.asList("..", "a.png", "b.png", "broken.png", "sub/"), sorted(entries()));
        highlight("broken.png");
        // Previewing the undecodable broken.png gives an empty form.
        assertEquals(0, ((Form) press(screens.previewCommand)).size());
        press(screens.cancelCommand);
        highlight("b.png");
        Form preview = (Form) press(screens.previewCommand);
        assertEquals(9, screens.screenState);
        assertNotNull(((ImageItem) preview.get(0)).getImage());
        press(screens.cancelCommand);
        // Choosing a png stores its bytes as the cover and returns to the description form, state
        // 2, now showing that image.
        Form info = (Form) choose("b.png");
        assertEquals(2, screens.screenState);
        assertArrayEquals(picked, ColorData.cover);
        assertEquals(0x00ff00, pixel(((ImageItem) info.get(3)).getImage()));
        // Change followed by cancel keeps the cover picked before.
        screens.commandAction(screens.changeCommand, info.get(4));
        press(screens.cancelCommand);
        assertEquals(2, screens.screenState);
        assertArrayEquals(picked, ColorData.cover);
    }

    @Test
    public void colourListMovesPagesAndOpensMenuAndColour() throws Exception {
        int[] colours = new int[30];
        for (int i = 0; i < colours.length; i++) {
            colours[i] = i * 0x010203;
        }
        ColorListScreen list = colourList("list", colours);
        // Key and expected focus from row 0: -2 and -1 step one row, -1 at the top wraps to 29, -4
        // and 54 go seven rows on, -3 and 52 seven back, 49 to the first row and 51 to the last.
        int[][] keysAndRows = {{-2, 1}, {-1, 0}, {-1, 29}, {49, 0}, {-4, 7}, {54, 14}, {-3, 7}, {52, 0}, {51, 29}};
        for (int[] keyAndRow : keysAndRows) {
            list.keyPressed(keyAndRow[0]);
            assertEquals("key " + keyAndRow[0], keyAndRow[1], focus());
        }
        // From row 29, -6, -2 and -5 must leave screen state 6; cancel then returns to the list.
        list.keyPressed(-6);
        list.keyPressed(-2);
        list.keyPressed(-5);
        assertEquals(6, screens.screenState);
        press(screens.cancelCommand);
        list.keyPressed(-5);
        assertSame(screens.previewCanvas, current());
        // -5 opens the canvas for row 29, whose colour 29 * 0x010203 = 0x1d3a57 has blue 0x57 =
        // 87.
        assertEquals(29 * 0x03, screens.previewCanvas.blue);
        screens.previewCanvas.keyPressed(-7);
        // -7 on the canvas returns to the list on the same row; -7 on the list then gives state 8.
        assertEquals(29, focus());
        list.keyPressed(-7);
        assertEquals(8, screens.screenState);
    }

    @Test
    public void editingAColourStoresItOnFireAndDropsItOnBack() throws Exception {
        ColorListScreen list = colourList("edit", new int[] {0x102030, 0x00ff80, 0xabcdef});
        list.keyPressed(-2);
        list.keyPressed(-5);
        ColorPreviewCanvas canvas = screens.previewCanvas;
        // The canvas splits 0x00ff80 into its red, green and blue parts.
        assertEquals("0 255 128", canvas.red + " " + canvas.green + " " + canvas.blue);
        for (int key : new int[] {51, 51, 49, 54, 55}) {
            canvas.keyPressed(key);
        }
        assertEquals("1 0 127", canvas.red + " " + canvas.green + " " + canvas.blue);
        // Key 57 is held 1.5 s through keyRepeated and keyReleased, and blue, 127 before, must
        // then have climbed past 128.
        canvas.keyRepeated(57);
        Thread.sleep(1500);
        canvas.keyReleased(57);
        Thread.sleep(100);
        assertTrue("held 9 repeats: " + canvas.blue, canvas.blue > 128);
        // 56 then -5 store the colour: ColorData, the row label and the row icon all become
        // 0x010000.
        canvas.keyPressed(56);
        canvas.keyPressed(-5);
        assertEquals(1, screens.screenState);
        assertEquals(0x010000, ColorData.colors[1]);
        assertEquals("0x010000", list.getString(1));
        assertEquals(0x010000, pixel(list.icons[1]));
        list.keyPressed(-2);
        list.keyPressed(-5);
        // Row 2 holds 0xabcdef; keys 50 and 53 give 0 0 239, and -7 then drops the change so the
        // stored colour stays.
        canvas.keyPressed(50);
        canvas.keyPressed(53);
        assertEquals("0 0 239", canvas.red + " " + canvas.green + " " + canvas.blue);
        canvas.keyPressed(-7);
        assertEquals(0xabcdef, ColorData.colors[2]);
        assertEquals(Arrays.asList("0x102030", "0x010000", "0xabcdef"), labels());
    }

    @Test
    public void jumpSelectsTheRowAndKeepsItForABadNumber() throws Exception {
        // Twenty rows; a valid number moves focus and leaves state 1, while -1 or empty text keep
        // row 12.
        colourList("jump", new int[20]);
        jump("12");
        assertEquals(1, screens.screenState);
        assertEquals(12, focus());
        jump("-1");
        assertEquals(12, focus());
        jump("");
        assertEquals(12, focus());
    }

    @Test
    public void searchFindsTheFirstMatchInTheChosenDirection() throws Exception {
        ColorListScreen list = colourList("search", MIXED);
        // Two -2 presses focus row 2. Forward from 2 reaches 3, backward from 4 reaches 3,
        // direction 2 from 4 reaches 1, the first match, and an empty text from 2 stays on 2.
        list.keyPressed(-2);
        list.keyPressed(-2);
        search("ab", 0);
        assertEquals(3, focus());
        list.keyPressed(-2);
        search("ab", 1);
        assertEquals(3, focus());
        list.keyPressed(-2);
        search("ab", 2);
        assertEquals(1, focus());
        list.keyPressed(-2);
        search("", 0);
        assertEquals(2, focus());
    }

    @Test
    public void findNextGoesOnInTheLastDirection() throws Exception {
        ColorListScreen list = colourList("next", MIXED);
        // From row 0 the forward search stops on 1; each 48, KEY_NUM0, finds the next match in
        // that direction and stays on 5 when no later row matches.
        search("ab", 0);
        assertEquals(1, focus());
        int[] rows = {3, 5, 5};
        for (int row : rows) {
            list.keyPressed(48);
            assertEquals(row, focus());
        }
        // After the backward search, 48 must reach row 3, one match back from 5.
        search("ab", 1);
        list.keyPressed(48);
        assertEquals(3, focus());
    }

    @Test
    public void iconsShowAndGetReplacedByAPickedPng() throws Exception {
        Path dir = folder("icons");
        byte[] first = png(1);
        byte[] picked = png(0x00ff00);
        Files.write(dir.resolve("t.uct"), theme("Name", "Maker", "v1", png(0), new int[] {1, 2}, first, null, png(2)));
        Files.write(dir.resolve("new.png"), picked);
        open("icons", "t.uct");
        choose(1);
        choose(1);
        // Index 1 twice reaches the icon list, screen state 3.
        assertEquals(3, screens.screenState);
        Form preview = (Form) choose("2.png");
        assertEquals(2, pixel(((ImageItem) preview.get(0)).getImage()));
        // Change on the icon preview opens a picker of .. and png files only, so t.uct is not
        // listed.
        press(screens.changeCommand);
        assertEquals(Arrays.asList("..", "new.png"), sorted(entries()));
        choose("new.png");
        assertEquals(3, screens.screenState);
        // The picked png replaces the bytes of slot 2 and the icon list comes back.
        assertArrayEquals(picked, ColorData.imageData[2]);
        choose("0.png");
        press(screens.changeCommand);
        // Cancel on the picker keeps the bytes of slot 0.
        press(screens.cancelCommand);
        assertEquals(3, screens.screenState);
        assertArrayEquals(first, ColorData.imageData[0]);
    }

    @Test
    public void saveRewritesTheFileWithTheEdits() throws Exception {
        Path file = folder("save").resolve("t.uct");
        byte[] icon = png(5);
        Files.write(file, theme("Name", "Maker", "v1", png(0), new int[] {0x102030, 0x405060}, icon));
        open("save", "t.uct");
        ((TextField) ((Form) choose(0)).get(0)).setString("Saved name");
        press(screens.okCommand);
        choose(1);
        choose(0);
        screens.colorList.keyPressed(-5);
        // Key 50 on the canvas zeroes red of row 0, so 0x102030 becomes the 0x002030 read back
        // below.
        screens.previewCanvas.keyPressed(50);
        screens.previewCanvas.keyPressed(-5);
        screens.colorList.keyPressed(-7);
        Alert saved = (Alert) press(screens.saveCommand);
        assertEquals(AlertType.INFO, saved.getType());

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(file)));
        // The saved file follows Phone.theme's layout: 12 bytes of ints, three UTF strings, the
        // cover length and bytes, then the gzip index with colour count, colours, icon count and
        // each icon's flag, length and bytes.
        in.skipBytes(12);
        assertEquals("Saved name Maker v1", in.readUTF() + " " + in.readUTF() + " " + in.readUTF());
        in.skipBytes(in.readShort());
        DataInputStream index = new DataInputStream(new GZIPInputStream(in));
        assertEquals(2, index.readShort());
        assertEquals(0x002030, index.readInt());
        assertEquals(0x405060, index.readInt());
        assertEquals(1, index.readByte());
        assertEquals(1, index.readByte());
        byte[] stored = new byte[index.readShort()];
        index.readFully(stored);
        assertArrayEquals(icon, stored);

        open("save", "t.uct");
        assertEquals(Arrays.asList("0x002030", "0x405060"), labels());
        assertEquals("Saved name", ColorData.name);

        // a cover gone by the time it is picked: the save fails and leaves the file as it was
        byte[] before = Files.readAllBytes(file);
        // gone.png is listed while it exists and deleted before it is chosen; save must then stay
        // on the sub list and leave the file's bytes unchanged.
        Files.write(file.resolveSibling("gone.png"), icon);
        screens.commandAction(screens.changeCommand, ((Form) choose(0)).get(4));
        Files.delete(file.resolveSibling("gone.png"));
        choose("gone.png");
        press(screens.okCommand);
        assertSame(screens.subList, press(screens.saveCommand));
        assertArrayEquals(before, Files.readAllBytes(file));
    }
}

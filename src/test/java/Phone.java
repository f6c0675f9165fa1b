/*
 * Launches MicroEmulator headless once per test JVM with user.home on a temporary folder, so the
 * emulated root card/ is a plain directory tests write into, and keeps the Main MIDlet and its
 * controller in static fields. Helpers act as the user by selecting list rows and handing commands
 * straight to commandAction, then read the shown screen through current(), which first waits for
 * queued display work. It also builds PNG images and .uct theme files.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Assert;

/** Starts the MIDlet once per test JVM in headless MicroEmulator and drives it like a user. */
public class Phone {

    static Main midlet;
    static EditorController screens;
    /** The phone root "card/", a folder under ~/.microemulator/filesystem. */
    static Path card;

    /**
     * Synchronized with the null check so only the first call starts the emulator; user.home is
     * set before Headless.main so the filesystem folder is the one created here.
     */
    static synchronized void start() throws Exception {
        if (midlet == null) {
            Path home = Files.createTempDirectory("phone");
            card = Files.createDirectories(home.resolve(".microemulator/filesystem/card"));
            System.setProperty("user.home", home.toString());
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--impl",
                    "org.microemu.cldc.file.FileSystem", "--appclassloader", "system", "Main"});
            midlet = (Main) org.microemu.MIDletBridge.getCurrentMIDlet();
            screens = midlet.screens;
        }
    }

    /** The screen shown once the screen changes asked for so far are done. */
    static Displayable current() {
        // callSerially runs the countdown after display work already queued, so the latch opens
        // once earlier screen changes are done; after 5 s without it the screen is still returned,
        // not failed.
        CountDownLatch done = new CountDownLatch(1);
        midlet.display.callSerially(done::countDown);
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return midlet.display.getCurrent();
    }

    /** Back to the list of roots, as the MIDlet starts. */
    static void roots() {
        // Clears the picker flags an earlier test may have left set, then rebuilds the list at the
        // root path and shows screen 5.
        screens.currentPath = "/";
        screens.pickingCover = screens.pickingIcon = screens.fromPicker = false;
        screens.buildFileList();
        screens.showScreen(5);
    }

    /** Goes from the roots into card/folder/. */
    static void browse(String folder) {
        roots();
        choose("card/");
        choose(folder + "/");
    }

    static ArrayList<String> entries() {
        List list = (List) current();
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            names.add(list.getString(i));
        }
        return names;
    }

    /** Moves the selection of the current list to entry, without selecting it. */
    static int highlight(String entry) {
        // indexOf gives -1 for a missing entry, and the failure message then lists what the screen
        // shows.
        int i = entries().indexOf(entry);
        Assert.assertTrue(entry + " not in " + entries(), i >= 0);
        ((List) current()).setSelectedIndex(i, true);
        return i;
    }

    static Displayable choose(String entry) {
        return choose(highlight(entry));
    }

    static Displayable choose(int index) {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        screens.commandAction(List.SELECT_COMMAND, list);
        return current();
    }

    static boolean shows(Command command) throws Exception {
        // getCommands is a non-public method of the Displayable class on the classpath, reached by
        // reflection; its Vector result is searched for command.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return ((Vector) commands.invoke(current())).contains(command);
    }

    /** Selects command on the current screen, which must show it. */
    static Displayable press(Command command) throws Exception {
        Assert.assertTrue(command.getLabel(), shows(command));
        screens.commandAction(command, current());
        return current();
    }

    /** Opens card/folder/file and returns screen 0. */
    static Displayable open(String folder, String file) {
        browse(folder);
        return choose(file);
    }

    static Path folder(String name) throws IOException {
        return Files.createDirectories(card.resolve(name));
    }

    /**
     * An 8 by 6 PNG of one colour; the description test checks the width 8.
     */
    static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 8, 6);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A .uct file: the header, then the gzip index of colours and icons (null: an empty slot). */
    static byte[] theme(String name, String producer, String info, byte[] cover, int[] colours, byte[]... icons)
            throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(file);
        // Three ints (12 bytes readers skip), three UTF strings, cover as short length and bytes,
        // then a gzip index of a short colour count, an int per colour, a byte icon count and per
        // icon flag 1 with short length and bytes or flag 0. Colours {1, 2} with one n-byte icon
        // give 2 + 8 + 1 + 1 + 2 + n index bytes.
        header.writeInt(3);
        header.writeInt(176);
        header.writeInt(220);
        header.writeUTF(name);
        header.writeUTF(producer);
        header.writeUTF(info);
        header.writeShort(cover.length);
        header.write(cover);
        DataOutputStream index = new DataOutputStream(new GZIPOutputStream(file));
        index.writeShort(colours.length);
        for (int colour : colours) {
            index.writeInt(colour);
        }
        index.writeByte(icons.length);
        for (byte[] icon : icons) {
            index.writeByte(icon == null ? 0 : 1);
            if (icon != null) {
                index.writeShort(icon.length);
                index.write(icon);
            }
        }
        // close ends the gzip stream with its trailer before the bytes are taken.
        index.close();
        return file.toByteArray();
    }
}

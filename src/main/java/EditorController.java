/*
 * Drives a screen-based editor for .uct files on a MIDP device. A file browser built from
 * filesystem roots and directory listings opens a file whose header is loaded into the static
 * ColorData. Menus then lead to a colour list with jump and search, a description form, and an
 * image list whose entries can be previewed and replaced by .png files. showScreen records the
 * current screen number in screenState, and the Displayable commandAction reads it to decide what
 * each command means. The flags pickingCover, pickingIcon and fromPicker switch the browser
 * between opening .uct files and picking .png images, and decide where cancel returns.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * One listener for every screen it builds, and the item listener for the description form's
 * button, so command handling depends on screenState rather than on which Displayable fired.
 */
public class EditorController implements CommandListener, ItemCommandListener {

    Main midlet;
    public ColorListScreen colorList;
    ColorPreviewCanvas previewCanvas;
    public List fileList, subList;
    /**
     * Screen numbers 0 to 10 as handled by showScreen; the same numbers are the cases in
     * commandAction.
     */
    public int screenState;
    /**
     * Set true only at the end of a successful saveFile; the save handler clears it after showing
     * the alert, so a failed save shows nothing.
     */
    public boolean saved = false;
    /**
     * When either picking flag is set, buildFileList lists .png files instead of .uct files, and
     * selecting a file stores it as the cover or as an image instead of opening it.
     */
    public boolean pickingCover = false;
    public boolean pickingIcon = false;
    /**
     * True while the browser or a preview was reached to pick an image; preview screen 9 then
     * hides changeCommand and its cancel returns to the browser.
     */
    public boolean fromPicker = false;
    /**
     * Row of colorList that showScreen(1) highlights; jump, search and selection keep it within 0
     * to size-1.
     */
    public int selectedIndex;
    /**
     * Index chosen in directionChoice: 1 searches upward, 0 downward, 2 starts from the top row.
     */
    public int searchDirection = 0;
    public ChoiceGroup directionChoice;
    /**
     * Last confirmed query; it prefills the search form and is what findNextCommand looks for.
     */
    public String searchText = "";
    /**
     * nameField is rebuilt by screens 2, 6 and 7 with different meanings, so the okCommand handler
     * reads whichever of those forms was built last.
     */
    public TextField nameField, producerField, infoField;
    Form aboutForm;
    Enumeration entries;
    Command jumpCommand, changeCommand, searchCommand, findNextCommand, previewCommand, helpCommand, saveCommand,
            okCommand, cancelCommand, backCommand, exitCommand;
    String currentPath, currentFileName;
    Image previewImage;

    public EditorController(Main m) {
        midlet = m;

        previewCanvas = new ColorPreviewCanvas(this);
        selectedIndex = 0;
        currentPath = "/";
        // Commands are created before buildFileList runs at the end of the constructor, because it
        // adds them to the new list and List.addCommand throws on null.
        helpCommand = new Command("Tr\u01a1\u0323 gi\u00fap", Command.ITEM, 1);
        saveCommand = new Command("L\u01b0u", Command.ITEM, 1);
        jumpCommand = new Command("Di chuy\u00ea\u0309n nhanh", Command.ITEM, 2);
        previewCommand = new Command("Xem tr\u01b0\u01a1\u0301c a\u0309nh", Command.ITEM, 3);
        searchCommand = new Command("Ti\u0300m t\u01b0\u0300 kho\u0301a", Command.ITEM, 5);
        findNextCommand = new Command("Ti\u00ea\u0301p tu\u0323c t\u00ecm ki\u1ebfm", Command.ITEM, 6);
        changeCommand = new Command("Thay \u0111\u00f4\u0309i", Command.OK, 0);
        okCommand = new Command("Ok", Command.OK, 0);
        backCommand = new Command("Tr\u01a1\u0309 v\u00ea\u0300", Command.BACK, 0);
        cancelCommand = new Command("Hu\u0309y bo\u0309", Command.BACK, 1);
        exitCommand = new Command("Thoa\u0301t", Command.EXIT, 0);

        colorList = new ColorListScreen("Danh s\u00e1ch m\u00e0u", Choice.IMPLICIT);
        colorList.addCommand(saveCommand);
        colorList.addCommand(jumpCommand);
        colorList.addCommand(searchCommand);
        colorList.addCommand(findNextCommand);
        colorList.addCommand(exitCommand);
        colorList.addCommand(cancelCommand);
        colorList.setCommandListener(this);

        aboutForm = new Form("Th\u00f4ng tin");
        aboutForm.append("UCT EDITOR 1.0");
        aboutForm.append("\nTOOLSITE.EXAMPLE\n");
        aboutForm.append("\nUCT Editor s\u01b0\u0309 du\u0323ng \u0111\u1ec3 thay \u0111\u1ed5i t\u00e2\u0323p tin .UCT trong UC Browser\n");
        aboutForm.append("- Kh\u00f4ng th\u00ea\u0309 kh\u01a1\u0309i ta\u0323o t\u00e2\u0323p tin .uct, n\u00ean ba\u0323n c\u00e2\u0300n chu\u00e2\u0309n bi\u0323 s\u0103\u0303n m\u00f4\u0323t va\u0300i icon va\u0300 t\u00e2\u0323p tin .uct \u0111\u00ea\u0309 chi\u0309nh s\u01b0\u0309a\n");
        aboutForm.append("Truy c\u00e2\u0323p:\nToolSite.Example\n\u0111\u00ea\u0309 c\u00e2\u0323p nh\u00e2\u0323t th\u00eam nhi\u00ea\u0300u ph\u00e2\u0300n m\u00ea\u0300m ti\u00ea\u0323n i\u0301ch kha\u0301c");
        aboutForm.addCommand(cancelCommand);
        aboutForm.setCommandListener(this);

        // The image list is held in ColorData; registering here makes its selections arrive in
        // commandAction with screenState 3.
        ColorData.imageList.addCommand(cancelCommand);
        ColorData.imageList.setCommandListener(this);

        buildFileList();

    }

    /**
     * Creates a new List on every call, so commands added in picking mode never carry over into
     * normal browsing and the reverse.
     */
    public void buildFileList() {
        fileList = new List(currentPath.equals("/") ? "UCT EDITOR" : currentPath, List.IMPLICIT);
        try {
            fileList.deleteAll();
            if ("/".equals(currentPath)) {
                // At the top level only the filesystem roots are offered, with no ".." row.
                entries = FileSystemRegistry.listRoots();
                while (entries.hasMoreElements()) {
                    String nextElement = (String) entries.nextElement();
                    fileList.append(nextElement, null);
                }
            } else {
                FileConnection c = (FileConnection) Connector.open("file:///" + currentPath, Connector.READ);
                entries = c.list();
                c.close();
                // ".." is always the first row below the roots, so the list is never empty there
                // and getSelectedName has a row to read.
                fileList.append("..", null);

                // show folders plus .png files while picking an image, otherwise .uct files
                while (entries.hasMoreElements()) {
                    String name = (String) entries.nextElement();
                    // Names ending in "/" are folders and are always kept; other names pass only
                    // if their lower-cased form ends in ".png" while picking an image, or ".uct"
                    // otherwise.
                    if (!name.endsWith("/") && !(name.toLowerCase().endsWith(pickingCover | pickingIcon ? ".png" : ".uct"))) {
                        continue;
                    } else {
                        fileList.append(name, null);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Picking mode offers cancel and preview; normal browsing offers help and exit instead.
        if (pickingCover | pickingIcon) {
            fileList.addCommand(cancelCommand);
            fileList.addCommand(previewCommand);
        } else {
            fileList.addCommand(helpCommand);
            fileList.addCommand(exitCommand);
        }

        if (!"/".equals(currentPath)) {
            fileList.addCommand(backCommand);
        }

        fileList.setCommandListener(this);

    }

    /**
     * Example: from "/" choosing "E:/" gives "E:/", then "Photos/" gives "E:/Photos/". The new
     * path is only concatenated, so it relies on folder names ending in "/".
     */
    static void navigateTo(EditorController self, String path) {
        if (self.currentPath.equals("/") && !path.equals("..")) {
            self.currentPath = path;
        } else if (path.equals("..")) {
            // cut the last folder off the path, or go back to the roots
            int lastSlashIndex = self.currentPath.lastIndexOf('/', self.currentPath.length() - 2);
            if (lastSlashIndex != -1) {
                self.currentPath = self.currentPath.substring(0, lastSlashIndex + 1);
            } else {
                self.currentPath = "/";
            }
        } else {
            self.currentPath += path;
        }
    }

    /**
     * Reads the highlighted row of fileList; on an empty list getSelectedIndex returns -1 and
     * getString then throws.
     */
    static String getSelectedName(EditorController ctx) {
        return ctx.fileList.getString(ctx.fileList.getSelectedIndex());
    }

    /**
     * Runs the whole array through a CompressingOutputStream over an in-memory buffer and returns
     * the buffer's bytes.
     */
    public static byte[] compress(byte[] data) throws IOException {
        byte[] output = null;
        ByteArrayOutputStream byteStrm = null;
        CompressingOutputStream comStrm = null;
        DataOutputStream dataStrm = null;

        try {
            byteStrm = new ByteArrayOutputStream();
            comStrm = new CompressingOutputStream(byteStrm, (data.length), 1,
                    data.length, data.length);
            dataStrm = new DataOutputStream(comStrm);
            dataStrm.write(data);
            dataStrm.flush();
            // comStrm is closed before toByteArray, so any output it still holds reaches byteStrm
            // first.
            comStrm.close();

            output = byteStrm.toByteArray();
            byteStrm.close();

        } catch (IOException ioex) {
            ioex.printStackTrace();
            // The exception is printed and rethrown, so saveFile's catch stops the save before the
            // file is touched.
            throw ioex;
        }

        return output;
    }

    /**
     * Reads the inflated stream in 1024-byte chunks into a growing buffer, then trims it to the
     * exact length read.
     */
    public static byte[] decompress(byte[] data) throws IOException {
        byte[] ret = null;
        int bytes = 0;

        byte[] tmp = new byte[100 * 1024];

        ByteArrayInputStream bais = null;
        DecompressingInputStream dis = null;
        DataInputStream in = null;

        try {
            bais = new ByteArrayInputStream(data);
            dis = new DecompressingInputStream(bais, 1024, 1, true);
            in = new DataInputStream(dis);
            int bytesRead = 0;
            while ((bytesRead = in.read(tmp, bytes, 1024)) != -1) {
                bytes += bytesRead;
                // Each read asks for up to 1024 bytes at offset bytes, so the buffer doubles
                // whenever fewer than 1024 free bytes remain. With the initial 102400 bytes,
                // growth happens once more than 101376 bytes are held, giving 204800.
                if (tmp.length - bytes < 1024) {
                    byte[] grown = new byte[tmp.length * 2];
                    System.arraycopy(tmp, 0, grown, 0, bytes);
                    tmp = grown;
                }
            }

            ret = new byte[bytes];
            System.arraycopy(tmp, 0, ret, 0, bytes);

            in.close();
            dis.close();
            bais.close();

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        return ret;
    }

    /**
     * Records the state first, then shows the screen; screens 0, 2, 6, 7, 8 and 9 are rebuilt on
     * every call from current data, while 1, 3, 4, 5 and 10 reuse existing objects.
     */
    public void showScreen(int state) {
        screenState = state;
        switch (state) {
            case 0:
                // The title comes from the row still highlighted in fileList, which is the opened
                // file because the browser is not rebuilt until cancel leaves this menu.
                subList = new List(getSelectedName(this), Choice.IMPLICIT);
                subList.append("M\u00f4 t\u1ea3 t\u00e2\u0323p tin", null);
                subList.append("N\u00f4\u0323i dung chi\u0301nh", null);

                subList.addCommand(saveCommand);
                subList.addCommand(exitCommand);
                subList.addCommand(cancelCommand);
                subList.setCommandListener(this);
                midlet.display.setCurrent(subList);
                break;
            case 1:
                if (colorList.size() > 0) {
                    // selectedIndex is only ever set to a valid row, and the size check avoids
                    // selecting in an empty list.
                    colorList.select(selectedIndex, true);
                }
                midlet.display.setCurrent(colorList);
                break;
            case 2:
                Form info = new Form("M\u00f4 t\u1ea3 t\u00e2\u0323p tin");
                // Fields start from ColorData and allow up to 5000 characters with constraint 0,
                // so any text; the values are copied back only on okCommand.
                nameField = new TextField("T\u00ean", ColorData.name, 5000, 0);
                info.append(nameField);
                producerField = new TextField("Nh\u00e0 s\u1ea3n xu\u1ea5t", ColorData.producer, 5000, 0);
                info.append(producerField);
                infoField = new TextField("Th\u00f4ng tin", ColorData.info, 5000, 0);
                info.append(infoField);

                // The cover is shown only if its bytes decode as an image; otherwise the form has
                // just the fields and the button.
                final Image icon = createImageQuietly(ColorData.cover);
                if (icon != null) {
                    final ImageItem iconItem = new ImageItem("A\u0309nh \u0111a\u0323i di\u00ea\u0323n", icon, 0, "Image");
                    iconItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_EXPAND);
                    info.append(iconItem);
                }
                StringItem btn = new StringItem(null, "Thay \u0111\u00f4\u0309i", Item.BUTTON);
                // Pressing the button reaches commandAction(Command, Item), which opens the
                // browser to pick a new cover.
                btn.setDefaultCommand(changeCommand);
                btn.setItemCommandListener(this);
                info.append(btn);

                info.addCommand(okCommand);
                info.addCommand(cancelCommand);
                info.setCommandListener(this);

                midlet.display.setCurrent(info);
                break;
            case 3:
                midlet.display.setCurrent(ColorData.imageList);
                break;
            case 4:
                midlet.display.setCurrent(aboutForm);
                break;
            case 5:
                midlet.display.setCurrent(fileList);
                break;
            case 6:
                Form jumpForm = new Form("Chuy\u1ec3n \u0111\u1ebfn");
                // The label shows the highest valid row, size-1, or 0 when the list is empty;
                // input is numeric and at most 10 characters.
                nameField = new TextField("Nh\u1eadp d\u00f2ng (t\u1ed1i \u0111a:" + (colorList.size() > 0 ? colorList.size() - 1 : colorList.size()) + ")", "", 10, TextField.NUMERIC);
                jumpForm.append(nameField);
                jumpForm.addCommand(okCommand);
                jumpForm.addCommand(cancelCommand);
                jumpForm.setCommandListener(this);
                midlet.display.setCurrent(jumpForm);
                break;
            case 7:
                Form searchForm = new Form("Ti\u0300m t\u01b0\u0300 kho\u0301a");
                nameField = new TextField("T\u00ecm t\u1eeb kho\u0301a", searchText, 100, 0);
                searchForm.append(nameField);

                directionChoice = new ChoiceGroup("\u0110i\u00ea\u0300u h\u01b0\u1edbng", Choice.EXCLUSIVE);
                directionChoice.append("Ti\u0300m phi\u0301a d\u01b0\u01a1\u0301i", null);
                directionChoice.append("Ti\u0300m phi\u0301a tr\u00ean", null);
                directionChoice.append("Tr\u00ean cu\u0300ng", null);
                // Preselects the direction used last, so the form reopens as it was confirmed.
                directionChoice.setSelectedIndex(searchDirection, true);
                searchForm.append(directionChoice);

                searchForm.addCommand(okCommand);
                searchForm.addCommand(cancelCommand);
                searchForm.setCommandListener(this);
                midlet.display.setCurrent(searchForm);
                break;
            case 8:
                subList = new List("N\u00f4\u0323i dung chi\u0301nh", Choice.IMPLICIT);
                subList.append("Chi\u0309nh s\u01b0\u0309a ma\u0300u", null);
                subList.append("H\u00ecnh \u1ea3nh", null);

                subList.addCommand(saveCommand);
                subList.addCommand(exitCommand);
                subList.addCommand(cancelCommand);
                subList.setCommandListener(this);
                midlet.display.setCurrent(subList);
                break;
            case 9:
                Form previewForm = new Form("Xem tr\u01b0\u01a1\u0301c h\u00ecnh \u1ea3nh");
                if (previewImage != null) {
                    final ImageItem preview = new ImageItem(null, previewImage, 0, "Image");
                    preview.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_EXPAND);
                    previewForm.append(preview);
                }
                // Replacing is offered only when the preview came from the image list; that
                // changeCommand is handled by the Displayable commandAction and opens the browser
                // in icon mode.
                if (!fromPicker) {
                    previewForm.addCommand(changeCommand);
                }
                previewForm.addCommand(cancelCommand);
                previewForm.setCommandListener(this);
                midlet.display.setCurrent(previewForm);
                break;
            case 10:
                // Shows the colour passed to previewCanvas.setColor just before this call.
                midlet.display.setCurrent(previewCanvas);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the file, allocates an array of its reported size and fills it. Any exception is
     * swallowed, so the result may be null or an array whose unread tail is left zero.
     */
    public byte[] readFile(String path) {
        FileConnection f_c = null;
        InputStream is = null;
        byte[] data = null;
        try {
            f_c = (FileConnection) Connector.open("file:///" + path);
            is = f_c.openInputStream();
            data = new byte[(int) f_c.fileSize()];
            new DataInputStream(is).readFully(data);
            f_c.close();
            is.close();
        } catch (Exception e) {
        }

        return data;
    }

    /**
     * Same read as readFile; its result for the opened .uct goes to ColorData.loadHeader inside
     * the selection handler's try block.
     */
    public byte[] readFileQuietly(String path) {
        FileConnection f_c = null;
        InputStream is = null;
        byte[] data = null;
        try {
            f_c = (FileConnection) Connector.open("file:///" + path);
            is = f_c.openInputStream();
            data = new byte[(int) f_c.fileSize()];
            new DataInputStream(is).readFully(data);
            f_c.close();
            is.close();
            f_c = null;
        } catch (Exception e) {
        }

        return data;
    }

    // the image in data, or null where data is missing or no image
    static Image createImageQuietly(byte[] data) {
        // Catching Exception covers both null data and bytes that are not a decodable image.
        try {
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the header bytes followed by the compressed index to path. Success is reported only
     * through the saved flag, since every exception is swallowed.
     */
    public void saveFile(String path) {
        FileConnection f_c = null;
        OutputStream os = null;
        try {
            // Both byte arrays are built before the file is opened, so a failure here leaves the
            // existing file as it was.
            byte[] header = ColorData.saveHeader();
            byte[] index = compress(ColorData.saveIndex());
            f_c = (FileConnection) Connector.open("file:///" + path);
            // Deleting and recreating the file means a shorter new file leaves no old bytes after
            // its end.
            if (f_c.exists()) {
                f_c.delete();
                f_c.create();
            } else {
                f_c.create();
            }

            os = f_c.openOutputStream();
            os.write(header);
            os.write(index);
            os.flush();
            os.close();
            f_c.close();
            saved = true;
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Walks rows from position, upward when searchDirection is 1 and downward otherwise, so
     * direction 2 also goes down. It stops at the first row containing query, compared
     * case-sensitively. If the walk leaves the list or query is empty, selectedIndex keeps its
     * value; either way the list is shown again.
     */
    public void searchFrom(int position, String query) {
        int i = position;
        while (i > -1 && i < colorList.size()) {
            String line = colorList.getString(i);
            if (query.length() == 0) {
                break;
            }
            if (line.indexOf(query) > -1) {
                selectedIndex = i;
                break;
            }
            switch (searchDirection) {
                case 1:
                    i--;
                    break;
                case 0:
                default:
                    i++;
                    break;
            }
        }

        showScreen(1);

    }

    /**
     * Only the description form's button has this listener, so this always starts picking a new
     * cover from the browser.
     */
    public void commandAction(Command command, Item item) {
        if (command == changeCommand) {
            fromPicker = true;
            pickingCover = true;
            buildFileList();
            showScreen(5);
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        // SELECT_COMMAND comes from the implicit lists: subList on 0 and 8, colorList on 1, the
        // image list on 3 and fileList on 5.
        if (command == List.SELECT_COMMAND) {
            switch (screenState) {
                case 0:
                    if (subList.getSelectedIndex() == 0) {
                        showScreen(2);
                    } else {
                        showScreen(8);
                    }
                    break;

                case 1:
                    if (colorList.size() > 0) {
                        selectedIndex = colorList.getSelectedIndex();
                        // Rows of colorList match ColorData.colors one to one, as built by
                        // refreshColorList, so the row number indexes the colour directly.
                        previewCanvas.setColor(ColorData.colors[selectedIndex]);
                        showScreen(10);
                    }
                    break;

                case 3:
                    // entries start with the icon number followed by a dot
                    String name = ColorData.imageList.getString(ColorData.imageList.getSelectedIndex());
                    // The parsed number indexes ColorData.imageData; for example a row "3.png"
                    // previews imageData[3].
                    int id = Integer.parseInt(name.substring(0, name.indexOf(".")));
                    previewImage = createImageQuietly(ColorData.imageData[id]);
                    showScreen(9);
                    break;

                case 5:
                    // Folders and ".." navigate; every other row is a file handled according to
                    // the picking flags.
                    if (!getSelectedName(this).endsWith("/") && !getSelectedName(this).endsWith("..")) {
                        try {
                            if (pickingCover) {
                                fromPicker = false;
                                pickingCover = false;
                                // Screen 2 is rebuilt from ColorData, so text typed there before
                                // opening the picker but not confirmed with Ok is replaced.
                                ColorData.cover = readFile(currentPath + getSelectedName(this));
                                showScreen(2);
                            } else if (pickingIcon) {
                                fromPicker = false;
                                pickingIcon = false;
                                // The image list is not rebuilt while browsing, so its highlighted
                                // row still names the image being replaced.
                                String selectId = ColorData.imageList.getString(ColorData.imageList.getSelectedIndex());
                                int idx = Integer.parseInt(selectId.substring(0, selectId.indexOf(".")));
                                ColorData.imageData[idx] = readFile(currentPath + getSelectedName(this));
                                showScreen(3);
                            } else {
                                // Clearing first stops colours, images and text from the previous
                                // file from mixing with the new one; currentFileName is kept for
                                // later saves.
                                resetEditorState();
                                currentFileName = currentPath + getSelectedName(this);
                                ColorData.loadHeader(readFileQuietly(currentFileName));
                                refreshColorList();
                                showScreen(0);
                            }
                        } catch (Exception e) {
                            // Any failure in reading or loading ends here; an Alert set alone
                            // returns to the browser, and screenState stays 5.
                            midlet.display.setCurrent(new Alert("Th\u00f4ng b\u00e1o:", "Kh\u00f4ng th\u1ec3 m\u1edf t\u1eadp tin na\u0300y, chi\u0309 cho phe\u0301p \u0111i\u0323nh da\u0323ng .UCT!", null, AlertType.WARNING));
                        }
                    } else {
                        navigateTo(this, getSelectedName(this));
                        buildFileList();
                        showScreen(5);
                    }
                    break;

                case 8:
                    if (subList.getSelectedIndex() == 0) {
                        showScreen(1);
                    } else {
                        showScreen(3);
                    }
                    break;
            }
        } else if (command == saveCommand) {
            switch (screenState) {
                case 0:
                case 1:
                case 8:
                    // Saving is handled only on the file menu, the colour list and the content
                    // menu; a failed save shows no alert.
                    saveFile(currentFileName);
                    if (saved) {
                        saved = false;
                        midlet.display.setCurrent(new Alert("Th\u00f4ng b\u00e1o:", "\u0110a\u0303 l\u01b0u!", null, AlertType.INFO));
                    }
                    break;
            }
        } else if (command == okCommand) {
            switch (screenState) {
                case 2:
                    ColorData.name = nameField.getString();
                    ColorData.producer = producerField.getString();
                    ColorData.info = infoField.getString();
                    showScreen(0);
                    break;
                case 6:
                    try {
                        // Empty or non-numeric text throws and is ignored, as is an out-of-range
                        // row; with 12 rows only 0 to 11 move the highlight.
                        int jumpLine = Integer.parseInt(nameField.getString());
                        if (colorList.size() > 0 && jumpLine >= 0 && jumpLine < colorList.size()) {
                            selectedIndex = jumpLine;
                        }
                    } catch (Exception e) {
                    }
                    showScreen(1);
                    break;

                case 7:
                    // Unlike findNext, this search includes the highlighted row itself, or starts
                    // from row 0 when "top" is chosen; choice 1 steps backward.
                    int start = (directionChoice.getSelectedIndex() == 2 ? 0 : colorList.getSelectedIndex());
                    for (int i = start; (i < colorList.size() && i > -1); i = directionChoice.getSelectedIndex() == 1 ? i - 1 : i + 1) {
                        String line = colorList.getString(i);
                        String query = nameField.getString();
                        if (query.length() == 0) {
                            break;
                        }
                        if (line.indexOf(query) > -1) {
                            selectedIndex = i;
                            break;
                        }
                    }
                    // Direction and query are stored after the search so findNextCommand can
                    // continue from the row found.
                    searchDirection = directionChoice.getSelectedIndex();
                    searchText = nameField.getString();
                    showScreen(1);
                    break;
            }
        } else if (command == cancelCommand) {
            // Cancel walks back one level: the file menu returns to a rebuilt normal browser, the
            // colour and image lists return to the content menu, and forms return to their parent
            // screen.
            switch (screenState) {
                case 0:
                    buildFileList();
                    showScreen(5);
                    break;
                case 1:
                case 3:
                    showScreen(8);
                    break;
                case 2:
                case 8:
                    showScreen(0);
                    break;
                case 4:
                    showScreen(5);
                    break;
                case 5:
                    // Cancel exists on the browser only in picking mode, returning to whichever
                    // screen started the pick.
                    if (pickingCover) {
                        fromPicker = false;
                        pickingCover = false;
                        showScreen(2);
                    }
                    if (pickingIcon) {
                        fromPicker = false;
                        pickingIcon = false;
                        showScreen(3);
                    }
                    break;
                case 6:
                case 7:
                    showScreen(1);
                    break;
                case 9:
                    // A preview opened from the browser returns there; one opened from the image
                    // list returns to the list.
                    if (fromPicker) {
                        showScreen(5);
                    } else {
                        showScreen(3);
                    }
                    break;
            }
        } else if (command == helpCommand) {
            showScreen(4);
        } else if (command == jumpCommand) {
            if (colorList.size() > 0) {
                // The highlighted row is recorded before the form opens, so cancel returns to the
                // same row.
                selectedIndex = colorList.getSelectedIndex();
                showScreen(6);
            }
        } else if (command == changeCommand) {
            // Only the preview form reached from the image list carries this command, so the
            // picked .png replaces the image still highlighted there.
            fromPicker = true;
            pickingIcon = true;
            buildFileList();
            showScreen(5);
        } else if (command == previewCommand) {
            if (getSelectedName(this).toLowerCase().endsWith(".png")) {
                // A file that cannot be read or decoded gives a null image, and the preview form
                // is shown empty.
                previewImage = createImageQuietly(readFile(currentPath + getSelectedName(this)));
                showScreen(9);
            }
        } else if (command == searchCommand) {
            if (colorList.size() > 0) {
                selectedIndex = colorList.getSelectedIndex();
                showScreen(7);
            }
        } else if (command == findNextCommand) {
            if (colorList.size() > 0) {
                selectedIndex = colorList.getSelectedIndex();
                // Starts one row past the highlight in the search direction; for example row 4
                // going down starts at 5, and on the last row the walk ends at once and the
                // highlight stays.
                searchFrom(selectedIndex + (searchDirection == 1 ? -1 : 1), searchText);
            }
        } else if (command == backCommand) {
            navigateTo(this, "..");
            buildFileList();
            showScreen(5);
        } else if (command == exitCommand) {
            // Exit is added only to the file menu, the colour list, the browser in normal mode and
            // the content menu, which are the states listed here.
            switch (screenState) {
                case 0:
                case 1:
                case 5:
                case 8:
                    midlet.exit();
            }
        }
    }

    public Image createSwatchImage(int color) {
        // 16 by 16 gives 256 pixels, all of one colour; with processAlpha false the top byte of
        // color is ignored.
        int[] pixels = new int[256];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = color;
        }
        return Image.createRGBImage(pixels, 16, 16, false);
    }

    public void refreshColorList() {
        colorList.clear();
        // One row per colour in colors order, labelled with its hex form and a swatch, so row i
        // always describes ColorData.colors[i].
        for (int i = 0; i < ColorData.colorCount; i++) {
            colorList.append(ColorPreviewCanvas.formatHexColor(ColorData.colors[i]), createSwatchImage(ColorData.colors[i]));
        }
    }

    /**
     * Empties both lists and puts every ColorData field back to empty or zero, so a file that
     * fails to load leaves no data from the previous file.
     */
    public void resetEditorState() {
        colorList.clear();
        selectedIndex = 0;
        currentFileName = "";
        ColorData.formatId = 0;
        ColorData.widthHint = 0;
        ColorData.heightHint = 0;
        ColorData.info = "";
        ColorData.producer = "";
        ColorData.name = "";
        ColorData.cover = new byte[0];
        ColorData.imageCount = 0;
        ColorData.colorCount = 0;
        ColorData.colors = new int[0];
        ColorData.imageTypes = new byte[0];
        ColorData.imageData = new byte[0][];
        ColorData.imageList.deleteAll();
    }
}

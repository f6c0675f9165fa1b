/*
 * Draws a scrolling list on a full-screen canvas in one of three modes: implicit, exclusive (one
 * radio-style choice) or multiple (check boxes). Items live in parallel arrays filled by append
 * and set and enlarged together by grow, with count marking how many are in use. The visible
 * window starts at topIndex and the cursor sits cursorRow rows into it, so the focused item is
 * their sum; the key handlers and the static move and page helpers change only these two values
 * before a repaint. paint draws the title bar, rows, scroll bar, command bar or pop-up menu, and
 * scrolls a too-wide focused label as a marquee. Commands reach the listener by their position in
 * the commands vector.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class ColorListScreen extends Canvas {

	public static final Command selectCommand = List.SELECT_COMMAND;

	/**
	 * Shared font for the title, command bar, menu and every appended item; the row geometry in
	 * init and paint comes from its height.
	 */
	static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	/**
	 * labels, icons, itemFonts and checked are parallel by item index, and only the first count
	 * entries are valid; checked exists only in MULTIPLE mode.
	 */
	String[] labels;
	Image[] icons;
	Font[] itemFonts;
	boolean[] checked;
	Image titleIcon;
	String title;

	/**
	 * Number of leading characters drawMarquee currently drops from the focused label.
	 */
	int marqueePos;

	/**
	 * Rows that fit between the title bar and the command bar, computed once in init.
	 */
	int visibleRows;
	int cursorRow;
	int topIndex;
	int count;

	/**
	 * One of List.EXCLUSIVE, List.MULTIPLE or List.IMPLICIT, as checked in init.
	 */
	int mode;

	/**
	 * Counts up from the bottom of the pop-up menu: 0 is the command at index commands.size()-2,
	 * and the last command is never in the menu.
	 */
	int menuSelection;

	/**
	 * Index of the chosen item in EXCLUSIVE mode.
	 */
	int selected;

	CommandListener listener;
	Vector commands;
	Command defaultCommand;

	boolean menuOpen;
	/**
	 * Set once drawMarquee has started the repaint thread, and cleared by paint when the focused
	 * label fits.
	 */
	boolean marqueeStarted = false;

	/**
	 * Runs from the constructor before the item arrays exist; any other list type throws
	 * IllegalArgumentException.
	 */
	static void init(ColorListScreen l, String title, int listType) {
		if (listType != List.EXCLUSIVE && listType != List.MULTIPLE
				&& listType != List.IMPLICIT) // Error checking
			throw new IllegalArgumentException();
		l.mode = listType;
		l.title = title == null ? "" : title; // Set the title

		// setTitle ignores null, so for a null title the field keeps the empty string from the
		// line above.
		l.setTitle(title);
		l.setFullScreenMode(true);
		l.defaultCommand = selectCommand; // Use the list's select command
		// as the default command
		l.commands = new Vector(); // commands list

		// Screen height minus title and command bars, divided by the row pitch. Example: font
		// height 14 and screen height 320 give 292 / 16 = 18 rows, since the int division already
		// truncates.
		l.visibleRows = (int) Math.floor((l.getHeight() - 2*font.getHeight())/(font.getHeight() + 2));
		l.topIndex = 0;
		l.cursorRow = 0;
	}

	/**
	 * Returns the index of the new item, or -1 when the label is null and nothing is added.
	 */
	public int append(String stringPart, Image imagePart) {
		if (stringPart != null) { // No null
			// entry
			if (count == labels.length - 1)
				// More Space
				grow(this);

			labels[count] = stringPart; // Set
			// the
			// strings
			// and
			// images

			icons[count] = imagePart;
			itemFonts[count] = font;

			if (mode == List.MULTIPLE) // If it is a multiselect
				// list
				checked[count] = false;

			this.repaint();
			// Post-increment returns the index just filled and then counts the item.
			return count++;
		} else
			// If stringPart is null return -1
			return -1;
	}

	/**
	 * Old entries stay in the arrays and are overwritten by later appends; selected and the
	 * checked flags keep their values.
	 */
	public void clear() {
		count = 0; // Set the number of items to 0 and reset the
		// scroll position
		cursorRow = 0;
		topIndex = 0;
	}

	/**
	 * IMPLICIT gives the focused item when the list is not empty, EXCLUSIVE gives selected, and
	 * MULTIPLE gives -1.
	 */
	public int getSelectedIndex() {
		if (mode == List.IMPLICIT && count > 0)
			return getFocusIndex();
		else if (mode == List.EXCLUSIVE)
			return selected;
		else
			return -1;
	}

	public String getString(int index) {
		if (index < 0 || index >= count)
			return null; // If item out of range null return
		return labels[index]; // Return the item
	}

	/**
	 * Removing the default command sets it to null, and FIRE then sends nothing in IMPLICIT and
	 * EXCLUSIVE modes.
	 */
	public void removeCommand(Command cmd) {
		if (cmd == defaultCommand) // Remove the command and
			// possible set the
			// defaultCommand to
			// null
			defaultCommand = null;
		commands.removeElement(cmd);
	}

	/**
	 * Ignored when the index is out of range or the label is null.
	 */
	public void set(int index, String stringPart, Image imagePart) {
		if (index >= 0 && index < count && stringPart != null) {
			labels[index] = stringPart; // Set the
			// item
			icons[index] = imagePart;
			this.repaint();
		}
	}

	/**
	 * Sets the check or the choice in MULTIPLE and EXCLUSIVE modes; in IMPLICIT mode it moves the
	 * focus to index, scrolling the window when the item is off screen.
	 */
	public void select(int index, boolean sel) {
		if (index < count) {
			if (mode == List.MULTIPLE)
				checked[index] = sel; // Set to
			// checked or unchecked
			else if (mode == List.EXCLUSIVE)
			{
				selected = index;
			} else if (index < topIndex) {
				cursorRow = 0; // Set cursor and
				topIndex = index; // top to the item
			} else if (index > topIndex + visibleRows - 1) {
				// Example: visibleRows 10, index 30, topIndex 0 give cursorRow 3 and topIndex 27,
				// so the item shows on the fourth row; with 7 or fewer rows it lands on the top
				// row.
				cursorRow = visibleRows > 7 ? visibleRows - 7 : 0;

				topIndex = index - cursorRow;
			} else
				cursorRow = index - topIndex;
		}
		this.repaint();
	}

	/**
	 * Keeps the end of the string, dropping one leading character at a time until "..." plus the
	 * rest fits the width after indent.
	 */
	public String fitText(String str, int indent) {

		String returnString = str;

		if (font.stringWidth(str) + indent > this.getWidth()) {

			while (font.stringWidth("..." + returnString) + indent > this
					.getWidth()) {
				returnString = returnString.substring(1, returnString.length());
			}

			return "..." + returnString;
		}

		return returnString;
	}

	/**
	 * Keeps the title field, which paint draws, in step with the Canvas title; null is ignored.
	 */
	public void setTitle(String title) {
		// Set the title
		if (title != null) { // If the title isn't null
			super.setTitle(title);
			this.title = title; // Set the title
		} // variable
	}

	public int size() {
		return count; // The number of items in the
		// list
	}

	/**
	 * Null and duplicate commands are ignored. The new menuSelection of size-2 highlights the
	 * command at index 0, which is drawn at the top of the menu.
	 */
	public void addCommand(Command cmd) {
		if (cmd != null && !commands.contains(cmd)) { // Add it if it
			commands.addElement(cmd); // isn't null or
			// already there
			menuSelection = commands.size() - 2;
			this.repaint();
		}
	}

	public void setCommandListener(CommandListener commandlistener) {
		listener = commandlistener; // Set the listener
	}

	/**
	 * New length is twice the old plus 10; only the first count entries are copied, and checked is
	 * enlarged only in MULTIPLE mode.
	 */
	static void grow(ColorListScreen l) {
		// Expand all the arrays
		int len = l.labels.length * 2 + 10;
		String[] tmpStrings = new String[len];
		System.arraycopy(l.labels, 0, tmpStrings, 0, l.count);
		l.labels = tmpStrings;
		Font[] tmpFonts = new Font[len];
		System.arraycopy(l.itemFonts, 0, tmpFonts, 0, l.count);
		l.itemFonts = tmpFonts;
		Image[] tmpIcons = new Image[len];
		System.arraycopy(l.icons, 0, tmpIcons, 0, l.count);
		l.icons = tmpIcons;
		if (l.mode == List.MULTIPLE) {
			boolean tmpBools[] = new boolean[len];
			System.arraycopy(l.checked, 0, tmpBools, 0, l.count);
			l.checked = tmpBools;
		}
	}

	/**
	 * Does nothing on the first item; when the cursor passes the top row it stays there and the
	 * window scrolls up one item.
	 */
	static void moveUp(ColorListScreen l) {
		// Move the topIndex or seleced position
		// up while witout stepping off
		// screen and
		if (l.getFocusIndex() > 0) { // adjusting cursor
			l.cursorRow--; // Row as needed
			if (l.cursorRow < 0 && l.topIndex > 0) {
				l.cursorRow = 0;
				l.topIndex -= 1;
			}
		}
	}

	/**
	 * When the cursor passes the last visible row it stays on that row and the window scrolls down
	 * one item.
	 */
	static void moveDown(ColorListScreen l) {
		// Moves cursor/topIndex
		// Down one position
		if (l.getFocusIndex() < (l.count - 1)) {
			// If cursor is not on last row
			// move cursor one row down
			l.cursorRow++;

			if (l.cursorRow == l.visibleRows) {
				l.cursorRow = l.visibleRows - 1;
				l.topIndex++;
			}
		}
	}

	/**
	 * On the first item it wraps to the last one. Example: count 30 and visibleRows 10 give
	 * cursorRow 9 and topIndex 20. Otherwise it takes seven single steps, whatever visibleRows is.
	 */
	static void pageUp(ColorListScreen l) {
		// Move up one page

		if (l.getFocusIndex() <= 0 && l.count > 0) {
			l.cursorRow = l.visibleRows > l.count ? l.count - 1
					: l.visibleRows - 1;

			l.topIndex = l.count - 1 - l.cursorRow;
			return;
		}

		for (int i = 0; i < 7; i++)
			moveUp(l);

	}

	/**
	 * On the last item it wraps to the top; otherwise seven single steps down.
	 */
	static void pageDown(ColorListScreen l) {
		// Move down one page
		if (l.getFocusIndex() >= (l.count - 1)) {
			l.cursorRow = 0;
			l.topIndex = 0;
			return;
		}
		for (int i = 0; i < 7; i++)
			moveDown(l);
	}

	public int getFocusIndex() {
		return topIndex + cursorRow;
	}

	/**
	 * The first call draws the label whole and starts a RepaintThread for this screen. Later calls
	 * draw it with one more leading character dropped each time, until the rest plus offset fits
	 * within the width less 120; then the label is drawn whole and the marquee starts over at 0.
	 */
	static void drawMarquee(ColorListScreen l, Graphics g, Font font,
			String str, int offset, int y) {
		// Restarts when the position has run past the end, as after the focus moves to a shorter
		// label.
		if (l.marqueePos >= str.length())
			l.marqueePos = 0;
		if (!l.marqueeStarted) {
			g.drawString(str, offset, y, Graphics.TOP | Graphics.LEFT);
			l.marqueePos = 0;
			l.marqueeStarted = true;

			new RepaintThread(l).start();
			return;
		}
		else if (l.marqueePos < str.length())
			if ((font.stringWidth(str.substring(l.marqueePos)) + offset) > (l
					.getWidth() - 120)) {
				g.drawString(str.substring(++l.marqueePos), offset, y,
						Graphics.TOP | Graphics.LEFT);
				return;
			} else {
				g.drawString(str, offset, y, Graphics.TOP | Graphics.LEFT);
				l.marqueePos = 0;
			}

	}

	/**
	 * Draws back to front: background, bars, cursor highlight, rows over the highlight, scroll
	 * bar, commands and the position counter.
	 */
	protected void paint(Graphics g) {

		int width = this.getWidth();// store commonly needed constraints
		int height = this.getHeight();

		g.setColor(0xffffff); // set color to white
		g.fillRect(0, 0, width, height);

		g.setFont(font);
		int rowHeight = font.getHeight(); // store this for the entire function
		int rowSpacing = font.getHeight() + 2;
		// fill in the title bar
		g.setColor(0x85f1b3);
		g.fillRect(0, 0, width, font.getHeight());
		if (titleIcon != null)
			g.drawImage(titleIcon, 2, (font.getHeight() - 16) / 2,
					Graphics.TOP | Graphics.LEFT);
		g.setColor(0x000000);
		// An indent of 20 leaves room for a 16-pixel title icon placed at x = 2.
		g.drawString(fitText(title, titleIcon == null ? 2 : 20),
				titleIcon == null ? 2 : 20, 0, Graphics.TOP | Graphics.LEFT);
		// fill in the command bar
		g.setColor(0x85f1b3);
		g.fillRect(0, height - rowHeight, getWidth(), rowHeight);
		if (count > 0) {
			// The highlight sits at rowHeight + cursorRow * rowSpacing, which matches the rows
			// below because each row moves down by the item font height plus 2.
			g.setColor(0xbbbbbb);
			g.fillRect(0, rowHeight + (cursorRow * rowSpacing), width,
					rowSpacing);
		}

		// Draw the arrows, boxes, and fill

		g.setColor(0x000000); // set text color to black

		// Rows stop before the one that would overlap the command bar.
		int listBottom = height - rowHeight - rowSpacing;
		for (int index = topIndex, y = rowHeight, itemHeight; index < count
				&& y < (listBottom); y += itemHeight + 2, index++) {

			Font f = itemFonts[index];
			itemHeight = f.getHeight();
			g.setFont(f);

			if (mode == List.EXCLUSIVE) {
				// Radio circle for every row, with a filled inner disc for the chosen item.
				g.drawArc(4, y + 4, itemHeight - 6, itemHeight - 6, 0, 360);
				if (selected == index)
					g.fillArc(4 + 3, y + 4 + 3, itemHeight - 6 - 5, itemHeight - 6 - 5,
							0, 360);
			} // 6 to maintain 2 pixel border around x

			if (mode == List.MULTIPLE) {
				// Check box, with a tick made of two lines when the item is checked.
				g.drawRect(2, y + 2, itemHeight - 4, itemHeight - 4);
				if (checked[index]) {
					g.drawLine(2, y + 6, itemHeight / 2, y + itemHeight - 3);
					g.drawLine(itemHeight - 2, y + 2, itemHeight / 2, y + itemHeight - 3);
				}
			}

			// Outside IMPLICIT mode the icon moves right past the selector column, which is
			// itemHeight wide; labels then start 23 pixels in instead of 5.
			if (icons[index] != null)
				g.drawImage(icons[index],
						2 + (mode == List.IMPLICIT ? 0 : itemHeight),
						y + (rowSpacing - 16) / 2, Graphics.TOP
						| Graphics.LEFT);

			// Only the focused row can become a marquee, and only when its full width plus indent
			// exceeds the width less the 3-pixel scroll bar.
			if (index == this.getFocusIndex()) {
				if (f.stringWidth(labels[index])
						+ (mode == List.IMPLICIT ? 0 : itemHeight)
						+ (icons[index] == null ? 5 : 23) > this.getWidth()
						- 3)
					drawMarquee(this, g, f, labels[index],
							(mode == List.IMPLICIT ? 0 : itemHeight)
							+ (icons[index] == null ? 5 : 23), y);
				else {
					g.drawString(labels[index],
							(mode == List.IMPLICIT ? 0 : itemHeight)
							+ (icons[index] == null ? 5 : 23), y,
							Graphics.TOP | Graphics.LEFT);
					// Resetting here makes the next too-wide focused label start a fresh marquee.
					marqueeStarted = false;
				}
			} else
				g.drawString(labels[index],
						(mode == List.IMPLICIT ? 0 : itemHeight)
						+ (icons[index] == null ? 5 : 23), y,
						Graphics.TOP | Graphics.LEFT);
		}

		int scrollerHeight = height - (rowHeight * 2);

		if (count > visibleRows) {

			g.setColor(0xc8c8c8);
			g.fillRect(width - 3, rowHeight, 3, scrollerHeight);

			g.setColor(0x000000);

			// The thumb shows the visible share of the list. Example: track 292, count 30,
			// visibleRows 18 give 292 - 3504/30 = 292 - 116 = 176 pixels.
			int thumbHeight = scrollerHeight - (scrollerHeight
					* (count - visibleRows) / count);

			// Moves the thumb in proportion to topIndex over its largest value count-visibleRows,
			// which the enclosing test keeps above zero.
			g.fillRect(width - 3,
					rowHeight
					+ ((scrollerHeight - thumbHeight) * topIndex / (count
					- visibleRows)), 3, thumbHeight);

		}

		// The last command goes on the right soft key. With more than two, the left key opens a
		// menu of the rest; with two, the first goes on the left.
		int commandCount = commands.size();
		if (commandCount > 0)
			if (menuOpen) {
				if (commandCount > 1)
					g.drawString("Hu\u0309y bo\u0309", width, height,
							Graphics.BOTTOM | Graphics.RIGHT);

				// The menu lists every command except the last one.
				commandCount = commandCount - 1;

				int menuHeight = commandCount * (rowHeight + 2);
				// Menu width is the widest label among the menu entries.
				int menuWidth = font
						.stringWidth(((Command) commands.elementAt(0)).getLabel());

				for (int tmpCount = 0; tmpCount < commands.size() - 1; tmpCount++) {
					int labelWidth = font
							.stringWidth(((Command) commands.elementAt(tmpCount))
							.getLabel());
					if (labelWidth > menuWidth)
						menuWidth = labelWidth;
				}

				g.setColor(0x000000); // Writes the top line
				g.drawRect(1, height - rowHeight - menuHeight - 3, menuWidth + 6
						+ 2, menuHeight + 2);
				g.setColor(0xf0f0f0); // and fills in the rest of the
				// menu
				g.fillRect(2, height - rowHeight - menuHeight - 2, menuWidth + 6
						+ 1, menuHeight + 1);
				g.setColor(0xaaaaaa);

				// Highlight row for menuSelection, counted up from the bottom like the labels
				// drawn below from index size-2 upward.
				g.fillRect(2, height - rowHeight - 1 - (rowSpacing * (menuSelection + 1)),
						menuWidth + 6 + 1, rowSpacing);
				g.setColor(0x000000);

				g.drawString("Ch\u1ecdn...", 1, height,
						Graphics.BOTTOM | Graphics.LEFT); // Draws the
				// other command
				int labelY = height - rowHeight;
				for (int tmpCount = commands.size() - 2; tmpCount >= 0; tmpCount--) {
					g.drawString(
							((Command) commands.elementAt(tmpCount)).getLabel(),
							6, labelY - 1,
							Graphics.BOTTOM | Graphics.LEFT);
					labelY -= rowSpacing;
				}

			} else if (commandCount > 2) {

				g.drawString("Menu", 0, height,
						Graphics.BOTTOM | Graphics.LEFT);

				g.drawString(((Command) commands.elementAt(commandCount - 1)).getLabel(),
						width, height, Graphics.BOTTOM | Graphics.RIGHT);
			} else if (commandCount > 1) {


				g.drawString(((Command) commands.elementAt(1)).getLabel(),
						width, height, Graphics.BOTTOM | Graphics.RIGHT);


				g.drawString(((Command) commands.elementAt(0)).getLabel(),
						0, height, Graphics.BOTTOM | Graphics.LEFT);
			} else

				g.drawString(((Command) commands.elementAt(0)).getLabel(),
						width, height, Graphics.BOTTOM | Graphics.RIGHT);

		// Focused index over count-1, or over 0 when the list is empty.
		String position = String.valueOf(getFocusIndex()).concat("/").concat(
				String.valueOf(count > 0 ? count - 1 : count));


		g.drawString(position,
				width / 2, height, Graphics.BOTTOM | Graphics.HCENTER);

	}

	/**
	 * UP and DOWN wrap around the list; with the menu open they move menuSelection, also wrapping.
	 */
	public void keyPressed(int keyCode) {
		switch (keyCode) {
			case -1: // UP
				if (!menuOpen) {
					// UP on the first item jumps to the last, as pageUp does.
					if (getFocusIndex() <= 0 && count > 0) {

						this.repaint();
						cursorRow = visibleRows > count ? count - 1
								: visibleRows - 1;

						topIndex = count - 1 - cursorRow;
						return;
					} else
						moveUp(this);
				} else {
					// UP raises menuSelection because it counts from the bottom of the menu.
					menuSelection++;
					if (menuSelection > commands.size() - 2)
						menuSelection = 0;
				}
				break;

			case -2: // DOWN
				if (!menuOpen) {
					if (getFocusIndex() >= (count - 1)) {
						cursorRow = 0;
						topIndex = 0;

						this.repaint();
						return;
					} else
						moveDown(this);
				} else {
					menuSelection--;
					if (menuSelection < 0)
						menuSelection = commands.size() - 2;
				}

				break;
			// Closes the menu, or else sends the last command, the one on the right soft key.
			case -7: // CLEAR
				if (menuOpen)
					menuOpen = false;
				else if (listener != null && commands.size() > 0)
					listener.commandAction((Command) commands
							.elementAt(commands.size() - 1), this);

				break;
			// With the menu open it closes it and sends the highlighted command at
			// size-2-menuSelection; otherwise it opens the menu for more than two commands, or
			// sends the first command when there are exactly two.
			case -6: // OPTION
				if (menuOpen) {
					menuOpen = false;
					this.repaint();
					if (listener != null)
						listener.commandAction((Command) commands
								.elementAt(commands.size() - 2
								- menuSelection), this);
					break;
				}
				if (commands.size() > 2)
					menuOpen = true;
				else if (commands.size() > 1) {
					if (listener != null)
						listener.commandAction((Command) commands
								.elementAt(0), this);
				}
				break;
			case -5: // FIRE
				if (menuOpen) {
					// FIRE inside the menu acts like OPTION and sends the highlighted command.
					keyPressed(-6);
					return;
				}
				// Two modes with selecting | one with not
				if (mode == List.IMPLICIT && listener != null
						&& defaultCommand != null && count > 0) {

					listener.commandAction(defaultCommand, this);
				}

				else if (mode == List.MULTIPLE)
					checked[getFocusIndex()] = !checked[getFocusIndex()];
				// Key, toggle the associated checking

				else if (mode == List.EXCLUSIVE) {
					if (selected == getFocusIndex() && listener != null
							&& defaultCommand != null) // If seleected is
						listener
								.commandAction(defaultCommand, this); // already there call
						// listener

					else
						selected = getFocusIndex();
				} // And if it doesn't equal it set selected
				break; // to cursor
			case -3: // LEFT
			case KEY_NUM4:
				if (!menuOpen)
					pageUp(this);
				break;
			case -4: // RIGHT
			case KEY_NUM6:
				if (!menuOpen)
					pageDown(this);
				break;
			// Shows the last page with the cursor on the last item.
			case KEY_NUM3: // End
				if (count > visibleRows) {
					topIndex = count - visibleRows;
					cursorRow = visibleRows - 1;
				} else {
					topIndex = 0;
					cursorRow = count > 0 ? count - 1 : count;
				}
				break;
			case KEY_NUM1: // Home
				cursorRow = 0;
				topIndex = 0;
				break;
			// Keys 0, 5 and 8 send the commands at fixed positions 3, 1 and 2; elementAt throws
			// when the vector is shorter.
			case KEY_NUM0:
				if (listener != null) {
					listener.commandAction((Command) commands
							.elementAt(3), this);
				}
				break;
			case KEY_NUM5:
				if (listener != null) {
					listener.commandAction((Command) commands
							.elementAt(1), this);
				}
				break;
			case KEY_NUM8: {
				if (listener != null)
					listener.commandAction((Command) commands
							.elementAt(2), this);
				break;
			}

		}
		this.repaint();
	}

	/**
	 * A held key repeats the action of a single press.
	 */
	public void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	/**
	 * init must run first because it sets mode; the item arrays start with 20 slots.
	 */
	public ColorListScreen(String title, int listType) {
		init(this, title, listType);
		titleIcon = null;
		labels = new String[20]; // Initialize the items and
		itemFonts = new Font[20];
		icons = new Image[20]; // icons to 20 and number
		if (listType == List.MULTIPLE)
			checked = new boolean[20];
		count = 0; // to 0
	}
}

/*
 * Starts the application: it takes the display, creates an EditorController, shows screen 5 on
 * each start and ends through exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
	public Display display;
	public EditorController screens;

	public Main() {
		display = Display.getDisplay(this);
		screens = new EditorController(this);
	}

	public void startApp() {
		screens.showScreen(5);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public final void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}

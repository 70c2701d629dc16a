/*
 * Application entry point that shows one DownthehillCanvas when started; quit ends the application
 * through destroyApp and then notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DownthehillMidlet extends MIDlet {
	private DownthehillCanvas screen = new DownthehillCanvas(this);
	Display display = Display.getDisplay(this);

	public void startApp() {
		this.display.setCurrent(this.screen);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}

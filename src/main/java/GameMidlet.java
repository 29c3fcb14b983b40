/*
 * MIDlet entry point that shows one GameCanvas and logs platform properties; the constructor
 * publishes the instance statically so startApp can look up its Display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

	/**
	 * Null until the constructor runs, then this instance.
	 */
	public static MIDlet midlet = null;
	private GameCanvas gameCanvas = null;

	public GameMidlet() {
		midlet = this;
	}

	public void destroyApp(boolean unconditional) {
	}

    public void pauseApp() {
    }

	public void startApp() {
		// startApp can run again after a pause, so the existing canvas is reused rather than
		// rebuilt.
		if (gameCanvas == null) {
			gameCanvas = new GameCanvas();
		}
		final Display dis = Display.getDisplay(midlet);
		dis.setCurrent(gameCanvas);
		System.out.println("===========================");
		System.out.println(System.getProperty("microedition.profiles"));
		System.out.println(System.getProperty("microedition.configuration"));
		System.out.println(System.getProperty("microedition.locale"));
		System.out.println(System.getProperty("microedition.platform"));
		System.out.println(System.getProperty("microedition.encoding"));
		System.out.println("===========================");
	}

	public final void exitApp() {
		// Ends the app without calling destroyApp.
		notifyDestroyed();
	}
}

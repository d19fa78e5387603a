import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. A second startApp, after the host paused it, is GameFlow's event 2.
 */
public final class AppHost extends MIDlet {

	static AppHost midlet;

	protected void startApp() {
		// midlet is set on the first start only, so a later startApp tells GameFlow the game came
		// back instead of building a second canvas.
		if(midlet != null) {
			GameCanvas.getGameFlow().onEvent(2);
			return;
		}
		midlet = this;
		GameCanvas canvas = new GameCanvas();
		Display.getDisplay(this).setCurrent(canvas);
		canvas.start();
	}

	protected void pauseApp() {
		GameCanvas.getInstance().pause();
	}

	public void destroyApp(boolean unconditional) {
		GameCanvas.getInstance().stop();
		notifyDestroyed();
	}

	public static void openLink(String url) {
		try {
			// If the platform cannot handle the URL, the request is dropped without a message.
			midlet.platformRequest(url);
		} catch(ConnectionNotFoundException e) {
		}
	}
}

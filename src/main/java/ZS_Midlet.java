/*
 * MIDlet entry point: the constructor creates the battle canvas and makes it the current display,
 * and quit ends the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ZS_Midlet extends MIDlet {

	public ZS_Midlet() {
		final Display display = Display.getDisplay(this);
		BattleCanvas mainCanvas = new BattleCanvas(this);
		display.setCurrent(mainCanvas);
	}

	final void quit() {
		// The exception is swallowed so that notifyDestroyed still runs.
		try {
			this.destroyApp(false);
		} catch (final MIDletStateChangeException e) {
		}
		this.notifyDestroyed();
	}

	@Override
	protected void startApp() throws MIDletStateChangeException {
	}

	@Override
	protected void pauseApp() {
	}

	@Override
	protected void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
	}
}

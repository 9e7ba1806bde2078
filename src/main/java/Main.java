/*
 * MIDlet lifecycle: the first startApp builds a ZZ with this MIDlet as both arguments;
 * InitConstructor then shows a new BattleScreen and runs its loop on a thread, exiting once
 * runLoop returns true.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable,ReCallStartApp {
	private static BattleScreen gameCanvas;

	public Main() {
	}

	public void run() {
		if (gameCanvas.runLoop()) {
			notifyDestroyed();
		}
	}

	public void startApp() {
		if (ZZ.State == 0) {
			ZZ.Instance = new ZZ(this,this);
		} else if (ZZ.State != 2) {
			ZZ.Instance.showNotify();
		}
	}

	public void pauseApp() {
		BattleScreen.stopLoop();
	}

	public void destroyApp(boolean unconditional) {
		BattleScreen.requestExit();
	}

	public void InitConstructor() {
		// Detaches the current screen and drops ZZ.Instance before System.gc(), so the old screen
		// can be freed before BattleScreen is built.
		Display.getDisplay(this).setCurrent(null);
		ZZ.Instance = null;
		System.gc();
		gameCanvas = new BattleScreen();
		Display.getDisplay(this).setCurrent(gameCanvas);
		new Thread(this).start();
		startApp();
	}
}

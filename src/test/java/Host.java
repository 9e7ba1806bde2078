import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless host, as the host starts
 * it, and drives the BattleScreen that Main made: keys, paints, ticks and fields.
 */
final class Host {
	static Object game;

	static void boot() throws Exception {
		if (game != null) {
			return;
		}
		Thread host = new Thread(() -> Headless.main(new String[] { "--resizableDevice", "240", "320",
				"--rms", "memory", "--appclassloader", "system", "Main" }));
		host.setDaemon(true);
		host.start();
		Field canvas = Class.forName("Main").getDeclaredField("gameCanvas");
		canvas.setAccessible(true);
		game = until(() -> canvas.get(null));
	}

	/** Boots, waits for the door screen, and stops the loop so tests step it themselves. */
	static void stopped() throws Exception {
		boot();
		until(() -> screen() == 7 ? true : null);
		call("stopLoop");
		until(() -> loopThread() == null ? true : null);
	}

	/** From the door screen to the menu as a player goes: the doors close, then it opens. */
	static void menu() throws Exception {
		if (game != null && loopThread() == null) {
			call("setScreen", 0);
			return;
		}
		stopped();
		tick(1);
		key(-6);
		until(() -> {
			paint();
			return num("scrollOffset") < 5 ? true : null;
		});
		key(-6);
	}

	/** From the menu through hero select into play as the first hero. */
	static void play() throws Exception {
		menu();
		key(-5);
		until(() -> {
			tick(1);
			return num("loadProgress") >= 200 ? true : null;
		});
		tick(1);
		key(-6);
		tick(12);
	}

	static Thread loopThread() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if (e.getMethodName().equals("runLoop")) {
					return t;
				}
			}
		}
		return null;
	}

	static <T> T until(Callable<T> check) throws Exception {
		long deadline = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < deadline) {
			T value = check.call();
			if (value != null) {
				return value;
			}
			Thread.yield();
		}
		throw new AssertionError("condition not met before the deadline");
	}

	static int screen() throws Exception {
		return (Integer) get("screenState");
	}

	static void key(int code) {
		call("keyPressed", code);
		call("keyReleased", code);
	}

	static void hold(int code) {
		call("keyPressed", code);
	}

	static void release(int code) {
		call("keyReleased", code);
	}

	/** Puts the hero at x, y and steps once. */
	static void place(int x, int y) throws Exception {
		set("heroX", x);
		set("heroY", y);
		tick(1);
	}

	static void tick(int n) {
		for (int i = 0; i < n; i++) {
			call("updateScreen");
		}
	}

	static Image paint() throws Exception {
		Image image = Image.createImage(240, 320);
		call("paint", image.getGraphics());
		return image;
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	static Vector list(String name) throws Exception {
		return (Vector) get(name);
	}

	static int[] item(String name, int i) throws Exception {
		return (int[]) list(name).elementAt(i);
	}

	private static Field field(String name) throws Exception {
		Field f = game.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String name) throws Exception {
		return field(name).get(game);
	}

	static int num(String name) throws Exception {
		return (Integer) get(name);
	}

	static void set(String name, Object value) throws Exception {
		field(name).set(game, value);
	}

	static Object call(String name, Object... args) {
		for (Method m : game.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				try {
					return m.invoke(game, args);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		throw new IllegalArgumentException(name);
	}
}

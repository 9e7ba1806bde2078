import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the start-up SDK that Main hands itself to before its own screens. It is not a
 * rebuild: it shows nothing, marks the SDK done (State 2) and calls the MIDlet back at once.
 */
public class ZZ {
	// 0 not started, 2 done
	public static int State = 0;
	public static ZZ Instance;

	public ZZ(MIDlet midlet, ReCallStartApp callback) {
		State = 2;
		callback.InitConstructor();
	}

	public void showNotify() {
		// The stand-in has no screen of its own to show again.
	}
}

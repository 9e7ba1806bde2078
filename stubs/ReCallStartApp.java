/**
 * Stand-in for the start-up SDK's callback type: the SDK calls InitConstructor once its own start
 * is done, and the MIDlet builds its screens there.
 */
public interface ReCallStartApp {
	public void InitConstructor();
}

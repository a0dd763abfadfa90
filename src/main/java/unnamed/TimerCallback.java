package unnamed;

/**
 * Told by GameTimer when a countdown runs out.
 */
public interface TimerCallback {
	void onTimeUp();
}

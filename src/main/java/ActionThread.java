/**
 * Runs the given LicenseReader's setState call with state zero on its own separate thread.
 */
final class ActionThread extends Thread {
	private LicenseReader task;

	ActionThread(LicenseReader task) {
		this.task = task;
	}

	public final void run() {
		task.setState((byte) 0);
	}
}

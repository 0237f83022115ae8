package scanserver.ittc.licserver;

/**
 * Runnable that stops the server through Main.stop().
 */
class StopServer implements Runnable {
	@Override
	public void run() {
		Main.stop();
	}
}

// Stand-in of the host framework (jeib), not the host itself: only what AxessoDb and its host side call.
package jeib.thread;

public class ThreadPool {

	private static final ThreadPool FInstance = new ThreadPool();

	public static ThreadPool getInstance() {
		return FInstance;
	}

	/** Runs the task on another thread. */
	public void dispatch(Runnable Task) {
		new Thread(Task).start();
	}
}

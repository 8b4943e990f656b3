/*
 * Hands out permits from a counter guarded by the object's monitor. tryAcquire takes a permit if
 * one is free; otherwise it waits once, with no limit or up to the timeout, and checks again. It
 * returns false if there is still no permit, for example because another waiter took it first or
 * the wait was interrupted. release adds a permit and open ensures at least one, and both wake all
 * waiters when the count was empty.
 */
package app.util;

/** Counting semaphore built on wait/notify; acquiring waits at most once for a permit. */
public class CountingSemaphore {
	private int permits;

	public synchronized boolean tryAcquire() {
		try {
			if (this.permits <= 0) {
				super.wait();
			}

			if (this.permits > 0) {
				this.permits -= 1;
				return true;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	public synchronized boolean tryAcquire(long millis) {
		try {
			if (this.permits <= 0) {
				super.wait(millis);
			}

			if (this.permits > 0) {
				this.permits -= 1;
				return true;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	public synchronized void release() {
		if (this.permits > 0) {
			this.permits += 1;
		} else {
			this.permits = 1;
			super.notifyAll();
		}
	}

	public synchronized void open() {
		if (this.permits <= 0) {
			this.permits = 1;
			super.notifyAll();
		}
	}
}

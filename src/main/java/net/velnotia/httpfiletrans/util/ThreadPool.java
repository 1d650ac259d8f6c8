package net.velnotia.httpfiletrans.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadPool {
	private static Logger log = LoggerFactory.getLogger(ThreadPool.class);

	private final ThreadPoolExecutor executor;

	// the wait of each running batch, keyed by the batch array itself
	private final Map<Runnable[], CountDownLatch> batches = new ConcurrentHashMap<Runnable[], CountDownLatch>();

	public ThreadPool(int coreSize, int maxSize) {
		// With an unbounded queue, threads beyond coreSize are never started; tasks queue instead.
		executor = new ThreadPoolExecutor(coreSize, maxSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}

	/**
	 * Runs the task in the pool and waits until it ends.
	 */
	public void executeAndJoin(Runnable task) {
		try {
			executor.submit(task).get();
		} catch (ExecutionException e) {
			// The task's own exception is logged, not passed to the caller.
			log.error(e.getMessage(), e.getCause());
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the task may still run on.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Runs the batch in the pool and waits until all its tasks end, or until one of them calls
	 * markBatchFinished.
	 */
	public void executeAndJoinAll(Runnable[] batch) {
		CountDownLatch latch = new CountDownLatch(batch.length);
		// Arrays compare by identity, so only this same array instance finds the latch.
		batches.put(batch, latch);
		try {
			for (Runnable task : batch) {
				executor.execute(() -> {
					try {
						task.run();
					} finally {
						// Counted down in finally, so a task that throws still ends the wait.
						latch.countDown();
					}
				});
			}
			// An empty batch makes a latch of 0, which returns at once.
			latch.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			// Removed even on interrupt; a later markBatchFinished then finds nothing.
			batches.remove(batch);
		}
	}

	/**
	 * Ends the wait of executeAndJoinAll for this batch; its other tasks run on.
	 */
	public void markBatchFinished(Runnable[] batch) {
		CountDownLatch latch = batches.get(batch);
		// null when the batch is not running; counting to 0 releases the waiting thread.
		while (latch != null && latch.getCount() > 0) {
			latch.countDown();
		}
	}

	public int getActiveCount() {
		return executor.getActiveCount();
	}

	public int getMaximumPoolSize() {
		return executor.getMaximumPoolSize();
	}
}

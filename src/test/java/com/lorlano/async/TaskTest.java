/*
 * Restarts a Task while its first run is still in doInBackground. The first run finishes anyway,
 * but its progress and result never reach the callbacks. Only the second run's values are
 * delivered through the main looper.
 */
package com.lorlano.async;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.common.util.concurrent.Uninterruptibles;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {

	@Test
	public void progressOfARunReplacedByStartIsDropped() throws Exception {
		final CountDownLatch firstRunStarted = new CountDownLatch(1);
		final CountDownLatch firstRunMayFinish = new CountDownLatch(1);
		final AtomicInteger runs = new AtomicInteger();
		final List<Integer> progress = new ArrayList<>();
		final List<Integer> results = new ArrayList<>();
		Task<Integer, Integer> task = new Task<Integer, Integer>() {
			@Override
			protected Integer doInBackground() {
				int run = runs.incrementAndGet();
				if (run == 1) {
					// Keeps working through the interrupt that start() sends.
					firstRunStarted.countDown();
					Uninterruptibles.awaitUninterruptibly(firstRunMayFinish);
				}
				publishProgress(run);
				return run;
			}

			@Override
			protected void onProgressUpdate(Integer run) {
				progress.add(run);
			}

			@Override
			protected void onSuccess(Integer run) {
				results.add(run);
			}
		};

		task.start();
		// Waiting here makes the second start() happen while run 1 is still inside doInBackground.
		firstRunStarted.await();
		task.start();
		// Run 1 is released only after the restart, so its progress 1 and result 1 are published
		// after it was replaced.
		firstRunMayFinish.countDown();
		// Polls for up to 500 rounds of 10 ms, about five seconds, and idles the main looper each
		// round so posted progress and result callbacks run.
		for (int i = 0; i < 500 && results.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(List.of(2), results);
		assertEquals(List.of(2), progress);
	}

}

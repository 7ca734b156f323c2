package com.bp.sdkplatform.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's requests off the main thread.
 */
public class BPThreadPool {

	private static final ExecutorService pool = Executors.newCachedThreadPool();

	public static void add(Runnable task) {
		pool.execute(task);
	}
}

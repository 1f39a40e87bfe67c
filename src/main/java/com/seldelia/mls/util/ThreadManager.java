/*
 * Lazily creates one shared single-thread executor. synchronized keeps two first callers from
 * creating two pools, and submitted tasks run one at a time in submission order.
 */
package com.seldelia.mls.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池管理
 */
public class ThreadManager {

	private static ExecutorService singlePool;

	public static synchronized ExecutorService getSinglePool() {
		if (singlePool == null) {
			singlePool = Executors.newSingleThreadExecutor();
		}
		return singlePool;
	}
}

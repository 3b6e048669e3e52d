/*
 * Names threads namePrefix-1, namePrefix-2 and so on, numbered separately for each factory
 * instance.
 */
package com.eltevel.utils.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread namePrefix-n.
 */
public class MyThreadFactory implements ThreadFactory {

	private final String namePrefix;

	private final AtomicInteger threadNumber = new AtomicInteger(1);

	public MyThreadFactory(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	public Thread newThread(Runnable r) {
		// getAndIncrement keeps numbers unique when threads are created at the same time.
		return new Thread(r, namePrefix + "-" + threadNumber.getAndIncrement());
	}
}

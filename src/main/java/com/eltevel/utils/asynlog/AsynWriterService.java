package com.eltevel.utils.asynlog;

import com.eltevel.utils.thread.MyThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Journal written off the caller's thread: each write becomes one INFO line, the object's
 * toString() taken at the call, on the log4j logger of this class, which a log4j setting routes
 * to its own file.
 */
public class AsynWriterService<T> {
	private static final Logger log = Logger.getLogger(AsynWriterService.class);
	private final ExecutorService writer = Executors.newSingleThreadExecutor(new MyThreadFactory("AsynWriter"));

	public void write(T obj) {
		final String line = String.valueOf(obj);
		writer.execute(new Runnable() {
			public void run() {
				log.info(line);
			}
		});
	}
}

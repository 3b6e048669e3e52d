/*
 * An unbounded FIFO queue kept in a LinkedList. offer, peek and poll lock on the queue instance,
 * while iterator and size go straight to the list without that lock.
 */
package com.google.code.yanf4j.util;

import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 基于链表的无界队列
 */
public class SimpleQueue<T> extends AbstractQueue<T> {

	/**
	 * 内部链表
	 */
	protected final LinkedList<T> list;

	public SimpleQueue() {
		this(100);
	}

	// 容量参数不使用，队列无界
	public SimpleQueue(int capacity) {
		this.list = new LinkedList<T>();
	}

	@Override
	public Iterator<T> iterator() {
		return this.list.iterator();

	}

	@Override
	public synchronized boolean offer(T o) {
		// LinkedList.add always returns true, so offer never turns an element away.
		return this.list.add(o);
	}

	@Override
	public synchronized T peek() {
		return this.list.peek();
	}

	@Override
	public synchronized T poll() {
		return this.list.poll();

	}

	@Override
	public int size() {
		return this.list.size();
	}
}

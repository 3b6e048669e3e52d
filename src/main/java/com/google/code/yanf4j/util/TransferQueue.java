package com.google.code.yanf4j.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 传递队列接口
 */
public interface TransferQueue<E> extends BlockingQueue<E> {
	/**
	 * If there is a consumer waiting to receive it, immediately transfers the
	 * specified element, otherwise returns false without enqueuing the element.
	 * 
	 * @param e
	 *            the element to transfer
	 * @return true if the element was transferred, else false
	 */
	boolean tryTransfer(E e);

	/**
	 * Atomically transfers the specified element if there is a consumer already
	 * waiting to receive it, otherwise awaiting the specified waiting time for
	 * a consumer to receive the element, and if it is still unable to transfer,
	 * removing the element and returning false.
	 * 
	 * @param e
	 *            the element to transfer
	 * @param timeout
	 *            how long to wait before giving up, in units of unit
	 * @param unit
	 *            a {@code TimeUnit} determining how to interpret the timeout
	 *            parameter
	 * @return true if the element was transferred, else false
	 * @throws InterruptedException
	 *             if interrupted while waiting
	 */
	boolean tryTransfer(E e, long timeout, TimeUnit unit)
			throws InterruptedException;

	/**
	 * Atomically transfers the specified element if there is a consumer already
	 * waiting to receive it, otherwise awaiting a consumer to receive the
	 * element.
	 * 
	 * @param e
	 *            the element to transfer
	 * @throws InterruptedException
	 *             if interrupted while waiting
	 */
	void transfer(E e) throws InterruptedException;

	/**
	 * Returns true if there is a consumer waiting to receive an element
	 * 
	 * @return true if there is a consumer waiting to receive an element
	 */
	boolean hasWaitingConsumer();

	/**
	 * Returns the number of consumers waiting to receive an element
	 * 
	 * @return the number of consumers waiting to receive an element
	 */
	int getWaitingConsumerCount();
}

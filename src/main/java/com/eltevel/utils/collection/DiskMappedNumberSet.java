/*
 * Pairs a DiskMappedNumberList, which keeps the stored values, with a HashSet of the same values
 * for membership checks. Duplicates never take a slot, because add checks the set first. Unlike
 * the plain list, a full set overwrites slots in turn from slot 0 and drops each displaced value
 * from the set, unless reject refuses the value. The constructor rebuilds the set from the file.
 * This class's own read/write lock guards the set; the list uses its own lock.
 */
package com.eltevel.utils.collection;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 支持持久化的数字类别Set，在DiskMappedNumberList的基础上维护一个HashSet，防止重复数字
 */
public class DiskMappedNumberSet<T extends Number> implements Set<T> {

	private DiskMappedNumberList<T> dataList = null;

	private HashSet<T> set = null;

	// 默认使用ReentrantReadWriteLock,读锁为并发可进入,写锁和读锁互斥
	private ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock(true);
	private Lock readLock = rwLock.readLock();
	private Lock writeLock = rwLock.writeLock();

	public DiskMappedNumberSet(int maxCount, Class<T> numClass, String fileName)
			throws FileNotFoundException, IOException {
		set = new HashSet<T>(maxCount);
		// fullTimes counts overwrites. With capacity 3, the first overflow goes to slot 0, the
		// second to slot 1, and the fourth to slot 0 again.
		dataList = new DiskMappedNumberList<T>(maxCount, numClass, fileName) {
			private int fullTimes = 0;

			// 满了之后循环覆盖最早写入的位置
			@Override
			boolean rejectWhenFull(T element) {
				// Brings the counter back to 0 after int overflow makes it negative.
				if (fullTimes < 0) {
					fullTimes = 0;
				}
				// This runs inside the list's add, while the list's write lock is held, and then
				// takes the set's write lock.
				if (!reject(element)) {
					int index = fullTimes % this.capacity();
					T oldElement = this.get(index);
					removeFromSet(oldElement);
					this.put(index, element);
					try {
						DiskMappedNumberSet.this.writeLock.lock();
						set.add(element);
					} finally {
						DiskMappedNumberSet.this.writeLock.unlock();
					}
					fullTimes++;
					return true;
				}
				return false;
			}

			// After a clear, overwriting starts again from slot 0.
			public void reset() {
				super.reset();
				fullTimes = 0;
			}
		};

		// Values repeated in the file end up as a single set entry.
		if (dataList.size() > 0) {
			for (int i = 0; i < dataList.size(); i++) {
				set.add(dataList.get(i));
			}
		}
	}

	private void removeFromSet(T v) {
		try {
			writeLock.lock();
			set.remove(v);
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public boolean add(T e) {
		// A value already present returns true without writing. A full set whose reject refuses
		// the value returns false.
		if (this.contains(e)) {
			return true;
		}
		if (dataList.add(e)) {
			try {
				writeLock.lock();
				// A full list has already put the value into the set while overwriting a slot.
				set.add(e);
				return true;
			} finally {
				writeLock.unlock();
			}
		}
		return false;
	}

	@Override
	public boolean addAll(Collection<? extends T> c) {
		// Returns true whatever the individual adds return.
		for (T n : c) {
			this.add(n);
		}
		return true;
	}

	@Override
	public void clear() {
		try {
			writeLock.lock();
			set.clear();
			dataList.reset();
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public boolean contains(Object o) {
		try {
			readLock.lock();
			return set.contains(o);
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		// Once a value is missing, no later values are checked; an empty collection gives true.
		boolean result = true;
		for (Object n : c) {
			if (result) {
				if (contains(n)) {
					result = true;
				} else {
					result = false;
				}
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * 在写锁内复制当前元素并清空
	 * 
	 * @return
	 */
	public Set<T> copyAndReset() {
		// Copies the set, then clears both the set and the list, all under the set's write lock.
		Set<T> copySet = new HashSet<T>();
		try {
			writeLock.lock();
			copySet.addAll(set);
			set.clear();
			dataList.reset();
		} finally {
			writeLock.unlock();
		}
		return copySet;
	}

	@Override
	public boolean isEmpty() {
		try {
			readLock.lock();
			return set.isEmpty();
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public Iterator<T> iterator() {
		try {
			readLock.lock();
			return set.iterator();
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Subclasses can override this to refuse a value when the set is full; by default nothing is
	 * refused.
	 */
	protected boolean reject(T element) {
		return false;
	}

	@Override
	public boolean remove(Object o) {
		try {
			writeLock.lock();
			// An absent value returns true. A present value is removed from the list, then from
			// the set, and the result is true only when both removals succeed.
			if (this.contains(o)) {
				if (dataList.remove((Number) o) && set.remove(o)) {
					return true;
				}
				return false;
			}
			return true;
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		// After the first false result, the remaining elements are not removed.
		boolean result = true;
		for (Object n : c) {
			if (result) {
				if (remove(n)) {
					result = true;
				} else {
					result = false;
				}
			} else {
				result = false;
			}
		}
		return result;
	}

	public void reset() {
		this.clear();
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException("doesn't support retainAll");
	}

	@Override
	public int size() {
		// Reads the set size without taking a lock.
		return set.size();
	}

	@Override
	public Object[] toArray() {
		try {
			readLock.lock();
			return set.toArray();
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public <T> T[] toArray(T[] a) {
		try {
			readLock.lock();
			return set.toArray(a);
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public String toString() {
		// Prints the list in slot order, which after overwrites is not the order in which values
		// were added.
		return dataList.toString();
	}
}

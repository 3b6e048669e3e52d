/*
 * Keeps a list in memory and copies each element into a memory-mapped file. The file starts with a
 * 4-byte element count, followed by fixed-size slots of oSize bytes. Subclasses supply the slot
 * size, serialize, unserializ and a rejectWhenFull policy for a full list. Reads run under the
 * read lock; writes run under the write lock and write bytes at the buffer's position. setCount
 * leaves that position at the first unused slot. On construction, the stored count is capped at
 * maxCount and that many slots are read back into memory.
 */
package com.eltevel.utils.collection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 支持持久化的List，内存中记录所有elements，磁盘上只记录capacity容量大小的elements
 * <P>
 * 磁盘上存储的elements只有N个，满了之后由rejectWhenFull决定如何处理
 * <br>
 */
abstract class DiskMappedList<T> implements List<T> {

    /**
     * Holds the same elements, in the same order, as the used slots in the file.
     */
    private ArrayList<T> array;
    /**
     * The buffer position is the write cursor that add uses for the next slot.
     */
    private ByteBuffer buffer;
    private volatile boolean canWrite;
    /**
     * Number of stored elements; it is also kept in the file header.
     */
    private int count;
    private int maxCount;
    private RandomAccessFile raf;
    //默认使用ReentrantReadWriteLock,读锁为并发可进入,写锁和读锁互斥
    private ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    private Lock readLock = rwLock.readLock();
    private Lock writeLock = rwLock.writeLock();

    /**
     * Fixed byte width of every slot.
     */
    private int oSize;

    /**
     * oSize has to be set before init, because the size of the mapped region depends on it.
     */
    public DiskMappedList(int capacity, int bytesPerObj, String fileName) throws FileNotFoundException,
            IOException {
        this.oSize = bytesPerObj;
        init(capacity, fileName);
    }

    /**
     * The subclass's getBytesPerObjByClass runs here, before the subclass constructor body, so it
     * must not depend on subclass fields.
     */
    public DiskMappedList(int maxCount, Class<T> tClass, String fileName) throws FileNotFoundException,
            IOException {
        super();
        oSize = getBytesPerObjByClass(tClass);
        init(maxCount, fileName);
    }

    /**
     * 交换array[idx1]和array[idx2]的值
     * 
     * @param idx1
     * @param idx2
     */
    private void exchange(int idx1, int idx2) {
        // Both writes go through put, which rewrites the file slot and the list entry; both
        // indexes must be below count.
        T tmp = array.get(idx1);
        put(idx1, array.get(idx2));
        put(idx2, tmp);
    }

    private void incrCount() {
        this.count++;
        // Writes the new count to the header and moves the cursor to the next free slot.
        this.setCount(this.count);
    }

    /**
     * For example, maxCount 100 and oSize 4 map 404 bytes: a 4-byte header and 100 slots. getInt
     * reads the header and moves to offset 4, so the loop reads the slots in order and ends with
     * the cursor at the first free slot.
     */
    private void init(int maxCount, String fileName) throws FileNotFoundException, IOException {
        this.array = new ArrayList<T>(maxCount);

        this.maxCount = maxCount;

        File f = new File(fileName);
        if (!f.exists()) {
            // Creates any missing parent directories for a new file path.
            f.getAbsoluteFile().getParentFile().mkdirs();
        }
        this.raf = new RandomAccessFile(fileName, "rw");
        // 文件头4个字节记录元素个数，其后为定长的元素数据
        buffer = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, oSize * maxCount + 4);
        canWrite = true;
        this.count = buffer.getInt();
        if (count > this.maxCount) {
            this.count = this.maxCount;
        }
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                byte[] b = new byte[oSize];
                try {
                    buffer.get(b);
                } catch (Exception e) {
                    break;
                }
                this.array.add(this.unserializ(b));
            }
        }
    }

    /**
     * The header is written at absolute offset 0 whatever the position is. The cursor then moves
     * to the slot after the last one, for example offset 16 when oSize is 4 and newCount is 3.
     * When newCount equals maxCount, the position is left at 0.
     */
    private void setCount(int newCount) {
        ((Buffer) this.buffer).position(0);
        this.buffer.asIntBuffer().put(0, newCount);
        if (newCount < this.maxCount) {
            ((Buffer) buffer).position(oSize * newCount + 4);
        }
        this.count = newCount;
    }

    @Override
    public void add(int index, T element) {

        // Appends the element, then moves it down to index by swapping neighbours. For example,
        // after an add that gives size 4, index 1 swaps slots 3 and 2, then 2 and 1. A rejected
        // add moves nothing.
        boolean added = add(element);
        if (added) {
            for (int i = array.size() - 1; i > index; i--) {
                exchange(i, i - 1);
            }
        }
    }

    @Override
    public boolean add(T element) {
        // The canWrite check runs before the lock is taken. When the list is full, rejectWhenFull
        // decides the outcome, and its result is returned. Otherwise the bytes must be exactly
        // oSize long and go to the cursor slot.
        if (!canWrite) {
            return false;
        }

        try {
            writeLock.lock();
            if (element == null) {
                throw new NullPointerException();
            } else if (count == maxCount) {
                return this.rejectWhenFull(element);
            }

            byte[] bytes = this.serialize(element);
            if (bytes.length != oSize) {
                throw new UnsupportedOperationException("elements' byte[] size not fit");
            }
            buffer.put(bytes);
            array.add(element);

            this.incrCount();
            return true;
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        // Adds either all elements or none, judged by free room. For example, capacity 10, size 8
        // and three elements return false and add nothing. The results of the individual add calls
        // are not checked.
        if (maxCount - array.size() >= c.size()) {
            for (T n : c) {
                this.add(n);
            }
            return true;
        }
        return false;
    }

    public int capacity() {
        return maxCount;
    }

    @Override
    public void clear() {
        this.reset();
    }

    public void close() throws IOException {
        raf.close();
    }

    @Override
    public boolean contains(Object o) {
        try {
            readLock.lock();
            return array.contains(o);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        try {
            readLock.lock();
            return array.containsAll(c);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public T get(int index) {
        try {
            readLock.lock();
            return array.get(index);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * The returned value becomes oSize, the width of every slot in the file.
     */
    abstract int getBytesPerObjByClass(Class<T> tClass);

    @Override
    public int indexOf(Object o) {
        try {
            readLock.lock();
            return array.indexOf(o);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public boolean isEmpty() {
        try {
            readLock.lock();
            return array.isEmpty();
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public Iterator<T> iterator() {
        try {
            readLock.lock();
            // The lock covers only the creation of the iterator; the iteration itself runs without
            // it.
            return array.iterator();
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public int lastIndexOf(Object o) {
        try {
            readLock.lock();
            return array.lastIndexOf(o);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public ListIterator<T> listIterator() {
        try {
            readLock.lock();
            return array.listIterator();
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public ListIterator<T> listIterator(int index) {
        try {
            readLock.lock();
            return array.listIterator(index);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Overwrites slot index in the file and in the list; the bounds check runs before the lock.
     * After the write, the cursor goes back to the append slot at count, unless the list is full.
     */
    public boolean put(int index, T v) {
        if (!canWrite) {
            return false;
        } else if (index >= count || index >= maxCount) {
            throw new IndexOutOfBoundsException();
        }

        try {
            writeLock.lock();
            if (v == null) {
                throw new NullPointerException();
            }
            byte[] bytes = this.serialize(v);
            if (bytes.length != oSize) {
                throw new UnsupportedOperationException("elements' byte[] size not fit");
            }
            ((Buffer) buffer).position(oSize * index + 4);
            buffer.put(bytes);
            array.remove(index);
            array.add(index, v);
            if (count < maxCount) {
                ((Buffer) buffer).position(count * oSize + 4);
            }
            return true;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 可以用来决定满了后是踢掉尾的位置还是循环使用头位置，以及可不可以继续put
     * 
     * @param element
     */
    abstract boolean rejectWhenFull(T element);

    @Override
    public T remove(int index) {
        // Moves each later element one slot to the left, then drops the last list entry and lowers
        // count. For example, removing index 0 from [a,b,c] gives [b,a,c], then [b,c,a], then
        // [b,c]. setCount rewrites the header and moves the cursor back.
        T removed = null;
        try {
            writeLock.lock();
            removed = array.get(index);

            for (int i = index; i < array.size() - 1; i++) {
                this.exchange(i, i + 1);
            }
            array.remove(array.size() - 1);
            this.count--;
            this.setCount(count);
        } finally {
            writeLock.unlock();
        }
        return removed;
    }

    @Override
    public boolean remove(Object o) {
        try {
            writeLock.lock();
            boolean result = false;
            // Returns true only when the object is found. add refuses null, so remove(int) returns
            // a non-null element. The write lock is reentrant, so remove(int) can take it again.
            int removeindex = array.indexOf(o);
            if (removeindex < 0) {
                return result;
            } else {
                if (this.remove(removeindex) != null) {
                    result = true;
                } else {
                    result = false;
                }
            }
            return result;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Removes every occurrence of each element of c; true when the list changed.
     */
    @Override
    public boolean removeAll(Collection<?> c) {
        boolean result = false;
        for (Object n : c) {
            while (remove(n)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Old slot bytes stay in the file, but init reads back only as many slots as the header
     * counts, which is now 0.
     */
    public void reset() {
        if (canWrite) {
            try {
                writeLock.lock();
                this.setCount(0);
                this.array.clear();
            } finally {
                writeLock.unlock();
            }
        }
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        // Leaves the list unchanged.
        return false;
    }

    /**
     * 按照所要保存的对象实现序列化，需要按照 getBytesPerObjByClass返回的大小序列化出数组
     * 
     * @param n
     * @return
     */
    abstract byte[] serialize(T n);

    @Override
    public T set(int index, T element) {
        // Returns the replaced element on success and null when writing is disabled.
        T old = get(index);
        return this.put(index, element) ? old : null;
    }

    @Override
    public int size() {
        // Reads count without taking a lock.
        return count;
    }

    @Override
    public List<T> subList(int fromIndex, int toIndex) {
        try {
            readLock.lock();
            return array.subList(fromIndex, toIndex);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public Object[] toArray() {
        try {
            readLock.lock();
            return array.toArray();
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public <T> T[] toArray(T[] a) {
        try {
            readLock.lock();
            return array.toArray(a);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public String toString() {
        return array.toString();
    }

    /**
     * 按照所要保存的对象实现反序列化，需要按照 getBytesPerObjByClass返回的大小去反序列化byte[]
     * 
     * @param bArray
     * @return
     */
    abstract T unserializ(byte[] bArray);

}

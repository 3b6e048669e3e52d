/*
 * Keeps a set of strings that are stored in a DiskMappedStringList and mirrored in an in-memory
 * HashSet used for lookups. add checks the HashSet first, so a string already present is not
 * written again; otherwise it appends to the list and records the string in the HashSet. When the
 * list is full, the anonymous list subclass overwrites slots in rotating order and drops each
 * overwritten string from the HashSet, unless the overridable reject hook refuses the new value.
 * Reads hold the read lock of a fair read-write lock and HashSet changes hold its write lock.
 * clear, reset and copyAndReset empty both the HashSet and the list.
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
 * <p>
 * Title: 基于磁盘映射List的Set数据结构<br>
 * 
 */
public class DiskMappedStringSet implements Set<String>
{
    
    /**
     * 数据存储的列表
     */
    private DiskMappedStringList dataList = null;
    
    /**
     * 数据存储的缓存结构
     */
    private HashSet<String> set = null;
    
    /**
     * set的读写锁
     */
    private ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    
    /**
     * set的锁
     */
    private Lock readLock = rwLock.readLock();
    
    /**
     * set的锁
     */
    private Lock writeLock = rwLock.writeLock();
    
    /**
     * DiskMappedStringSet<br>
     * 
     * @param capacity
     * @param bufferSize
     * @param directoryName
     * @throws FileNotFoundException
     * @throws IOException
     */
    public DiskMappedStringSet(final int capacity, final int bufferSize, final String directoryName)
            throws FileNotFoundException, IOException
    {
        // The list is an anonymous subclass so that its full-list hook and its reset can reach
        // this set's HashSet, write lock and reject hook.
        dataList = new DiskMappedStringList(capacity, bufferSize, directoryName)
        {
            // Counts overwrites since construction or the last reset, and fullTimes % capacity()
            // picks the next slot: with capacity 3, successive overwrites go to slots 0, 1, 2, 0,
            // 1 and so on, so the oldest slot is replaced first.
            private int fullTimes = 0;
            
            @Override
            boolean rejectWhenFull(String string)
            {
                // After Integer.MAX_VALUE overwrites the increment wraps to a negative number,
                // which would give a negative index; restarting at 0 keeps the index within 0 to
                // capacity() - 1.
                if (fullTimes < 0)
                {
                    fullTimes = 0;
                }
                // When a subclass's reject() returns true, the full list is left unchanged and
                // the value is refused.
                if (!DiskMappedStringSet.this.reject(string))
                {
                    // 列表已满时循环覆盖最早的位置
                    int index = fullTimes % capacity();
                    String oldString = get(index);
                    // The evicted string is removed from the HashSet before its slot is
                    // overwritten, so the HashSet keeps holding only strings the list still
                    // stores.
                    DiskMappedStringSet.this.removeFromSet(oldString);
                    put(index, string);
                    try
                    {
                        DiskMappedStringSet.this.writeLock.lock();
                        // The new string becomes visible to contains() only once this write-lock
                        // hold ends.
                        DiskMappedStringSet.this.set.add(string);
                    }
                    finally
                    {
                        DiskMappedStringSet.this.writeLock.unlock();
                    }
                    fullTimes++;
                    return true;
                }
                return false;
            }
            
            @Override
            public void reset()
            {
                super.reset();
                // Zeroing the counter together with the list's own reset makes overwriting after a
                // clear start again at slot 0.
                fullTimes = 0;
            }
        };
        set = new HashSet<String>(capacity);
        // Any entries the list already holds right after construction are copied into the HashSet,
        // so contains() and size() see them without a new add.
        if (dataList.size() > 0)
        {
            for (int index = 0; index < dataList.size(); index++)
            {
                set.add(dataList.get(index));
            }
        }
    }
    
    /**
     * 从set中删除
     * 
     * @param string
     */
    private void removeFromSet(String string)
    {
        // Called only from the full-list hook; the write lock keeps readers from using the HashSet
        // while an entry is being removed.
        try
        {
            writeLock.lock();
            set.remove(string);
        }
        finally
        {
            writeLock.unlock();
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#add(java.lang.Object)
     */
    @Override
    public boolean add(String value)
    {
        // A string already in the HashSet returns true without touching the list, so add() never
        // writes a duplicate into a second slot.
        if (contains(value))
        {
            return true;
        }
        else if (dataList.add(value))
        {
            try
            {
                writeLock.lock();
                // A full list has already put the value into the set while overwriting a slot.
                set.add(value);
                return true;
            }
            finally
            {
                writeLock.unlock();
            }
        }
        else
        {
            // Reached when the list's add reports false; the HashSet is left unchanged.
            return false;
        }
        
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#addAll(java.util.Collection)
     */
    @Override
    public boolean addAll(Collection<? extends String> values)
    {
        // Each element goes through add(), so duplicate checks and full-list overwriting apply to
        // every element in iteration order.
        for (String s : values)
        {
            add(s);
        }
        return true;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#clear()
     */
    @Override
    public void clear()
    {
        try
        {
            // The HashSet and the list are both emptied within one write-lock hold.
            writeLock.lock();
            set.clear();
            dataList.reset();
        }
        finally
        {
            writeLock.unlock();
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#contains(java.lang.Object)
     */
    @Override
    public boolean contains(Object value)
    {
        try
        {
            readLock.lock();
            return set.contains(value);
        }
        finally
        {
            readLock.unlock();
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#containsAll(java.util.Collection)
     */
    @Override
    public boolean containsAll(Collection<?> values)
    {
        // Once an element is missing, flag stays false for the rest of the loop; for example {"a",
        // "x"} with only "a" present gives false, and an empty collection gives true.
        boolean flag = true;
        for (Object o : values)
        {
            if (flag && contains(o))
            {
                flag = true;
            }
            else
            {
                flag = false;
            }
        }
        return flag;
    }
    
    /**
     * copyAndReset<br>
     * 
     * @return
     */
    public Set<String> copyAndReset()
    {
        Set<String> ret = new HashSet<String>();
        try
        {
            // Copying and clearing share one write-lock hold, so a HashSet update from another
            // thread cannot land between the copy and the clear.
            writeLock.lock();
            ret.addAll(set);
            set.clear();
            dataList.reset();
        }
        finally
        {
            writeLock.unlock();
        }
        return ret;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#isEmpty()
     */
    @Override
    public boolean isEmpty()
    {
        try
        {
            readLock.lock();
            return set.isEmpty();
        }
        finally
        {
            readLock.unlock();
        }
        
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#iterator()
     */
    @Override
    public Iterator<String> iterator()
    {
        try
        {
            readLock.lock();
            return set.iterator();
        }
        finally
        {
            readLock.unlock();
        }
    }
    
    /**
     * 子类覆盖，判断是否拒绝添加到内存中，返回true of false<br>
     * 
     * @param string
     * @return false
     */
    protected boolean reject(String string)
    {
        // By default nothing is refused, so a full set keeps overwriting its oldest slot in
        // rotation.
        return false;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#remove(java.lang.Object)
     */
    @Override
    public boolean remove(Object o)
    {
        // Strings leave the set only through clear, reset, copyAndReset or being overwritten when
        // the list is full.
        throw new UnsupportedOperationException("doesn't support remove");
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#removeAll(java.util.Collection)
     */
    @Override
    public boolean removeAll(Collection<?> c)
    {
        throw new UnsupportedOperationException("doesn't support remove");
    }
    
    /**
     * 重置队列，这里相当于清空该队列<br>
     */
    public void reset()
    {
        // Through clear() this also resets the list, whose subclass then sets its overwrite
        // counter back to 0.
        this.clear();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#retainAll(java.util.Collection)
     */
    @Override
    public boolean retainAll(Collection<?> c)
    {
        throw new UnsupportedOperationException("doesn't support remove");
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#size()
     */
    @Override
    public int size()
    {
        return set.size();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#toArray()
     */
    @Override
    public Object[] toArray()
    {
        try
        {
            readLock.lock();
            return set.toArray();
        }
        finally
        {
            readLock.unlock();
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#toArray(T[])
     */
    @Override
    public <T> T[] toArray(T[] a)
    {
        try
        {
            readLock.lock();
            return set.toArray(a);
        }
        finally
        {
            readLock.unlock();
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return set.size() + ":" + set.toString();
    }
}

/*
 * Stores Integer, Long, Short or Byte values in big-endian slots of 4, 8, 2 or 1 bytes. The slot
 * width comes from the class given to the constructor. When the list is full, new elements are
 * refused.
 */
package com.eltevel.utils.collection;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 支持持久化的数字类别List，内存中记录所有elements，磁盘上只记录capacity容量大小的elements
 * <P>
 * 磁盘上存储的elements只有N个，满了之后不再写入
 * <br>
 * 
 */
public class DiskMappedNumberList<E extends Number> extends DiskMappedList<E> {

    public DiskMappedNumberList(int maxCount, Class<E> numClass, String fileName)
            throws FileNotFoundException, IOException {
        super(maxCount, numClass, fileName);
    }

    /**
     * int to 4 bytes
     *
     * @param value
     * @return
     */
    private static byte[] int2Byte(Integer value) {
        byte[] b = new byte[4];
        // Most significant byte first, so 258 becomes {0, 0, 1, 2}.
        b[0] = (byte) ((value >> 24) & 0xFF);
        b[1] = (byte) ((value >> 16) & 0xFF);
        b[2] = (byte) ((value >> 8) & 0xFF);
        b[3] = (byte) (value & 0xFF);
        return b;
    }

    /**
     * long to 8 bytes
     *
     * @param value
     * @return
     */
    private static byte[] long2Byte(Long value) {
        byte[] b = new byte[8];
        b[0] = (byte) ((value >> 56) & 0xFF);
        b[1] = (byte) ((value >> 48) & 0xFF);
        b[2] = (byte) ((value >> 40) & 0xFF);
        b[3] = (byte) ((value >> 32) & 0xFF);
        b[4] = (byte) ((value >> 24) & 0xFF);
        b[5] = (byte) ((value >> 16) & 0xFF);
        b[6] = (byte) ((value >> 8) & 0xFF);
        b[7] = (byte) (value & 0xFF);
        return b;
    }

    /**
     * short to 2 bytes
     *
     * @param value
     * @return
     */
    private static byte[] short2Byte(Short value) {
        byte[] b = new byte[2];
        b[0] = (byte) ((value >> 8) & 0xFF);
        b[1] = (byte) (value & 0xFF);
        return b;
    }

    @Override
    public int getBytesPerObjByClass(Class<E> numClass) {
        // Any other class throws UnsupportedOperationException while the list is being built.
        if (numClass == Integer.class) {
            return 4;
        } else if (numClass == Long.class) {
            return 8;
        } else if (numClass == Short.class) {
            return 2;
        } else if (numClass == Byte.class) {
            return 1;
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Returning false makes add on a full list fail and leaves the file unchanged.
     */
    @Override
    boolean rejectWhenFull(E element) {
        return false;
    }

    @Override
    byte[] serialize(Number n) {
        // The encoding follows the value's runtime type. A value whose width differs from the
        // slot, such as a Long in an Integer list, fails the size check in add.
        byte[] bytes;
        if (n instanceof Integer) {
            bytes = int2Byte((Integer) n);
        } else if (n instanceof Long) {
            bytes = long2Byte((Long) n);
        } else if (n instanceof Short) {
            bytes = short2Byte((Short) n);
        } else if (n instanceof Byte) {
            bytes = new byte[] { (Byte) n };
        } else {
            throw new UnsupportedOperationException();
        }
        return bytes;
    }

    @Override
    E unserializ(byte[] bArray) {
        Number n;
        // ByteBuffer reads big-endian by default, the same order serialize writes.
        ByteBuffer buffer = ByteBuffer.wrap(bArray);
        switch (bArray.length) {
            case 4:
                n = buffer.getInt();
                break;
            case 8:
                n = buffer.getLong();
                break;
            case 2:
                n = buffer.getShort();
                break;
            case 1:
                n = buffer.get();
                break;
            default:
                throw new UnsupportedOperationException();
        }
        // The width was chosen from E's class, so the decoded type matches E.
        return (E) n;
    }

}

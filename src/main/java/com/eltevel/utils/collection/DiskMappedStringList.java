package com.eltevel.utils.collection;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 支持持久化的文本类别List，内存中记录所有elements，磁盘上只记录capacity容量大小的elements
 * <P>
 * 磁盘上存储的elements只有N个，满了之后不再写入；只支持ASCII字符
 * <br>
 * 
 */
public class DiskMappedStringList extends DiskMappedList<String> {

    private int bytesPerString = 0;

    public DiskMappedStringList(int maxCount, int maxLenOfString, String fileName)
            throws FileNotFoundException, IOException {
        // maxLenOfString becomes the slot width. This constructor does not call
        // getBytesPerObjByClass, which would return 0 at this point.
        super(maxCount, maxLenOfString, fileName);
        this.bytesPerString = maxLenOfString;
    }

    @Override
    int getBytesPerObjByClass(Class<String> tClass) {
        return this.bytesPerString;
    }

    public int getBytesPerString() {
        return bytesPerString;
    }

    @Override
    boolean rejectWhenFull(String element) {
        return false;
    }

    @Override
    byte[] serialize(String element) {
        // One byte per char, padded with zero bytes to maxLenOfString, so "abc" with a maximum of 5
        // takes 5 bytes. A longer string fails add's size check.
        byte[] result = new byte[Math.max(element.length(), bytesPerString)];
        for (int i = 0; i < element.length(); i++) {
            char t = element.charAt(i);
            // Only chars 0 to 127 are stored. Anything above throws.
            if (t > 127) {
                throw new UnsupportedOperationException("charactor not support");
            } else {
                result[i] = (byte) t;
            }
        }
        return result;
    }

    public void setBytesPerString(int bytesPerString) {
        this.bytesPerString = bytesPerString;
    }

    @Override
    String unserializ(byte[] bArray) {
        StringBuilder result = new StringBuilder();
        ByteBuffer bb = ByteBuffer.wrap(bArray);
        for (int i = 0; i < bArray.length && bArray[i] != 0; i++) {
            // Each byte is read back as one char, up to the zero padding bytes.
            result.append((char) bb.get());
        }
        return result.toString();
    }

}

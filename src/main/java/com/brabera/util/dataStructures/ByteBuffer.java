package com.brabera.util.dataStructures;

import java.util.Arrays;

/**
 * Fast bytebuffer.
 *
 */
public class ByteBuffer {

    /**
     * Indexed by nibble value (0 to 15), so output digits are always lowercase.
     */
    private static final char[] toHex = "0123456789abcdef".toCharArray();
    /**
     * Built on first use by getHexTable under the class lock and never rebuilt.
     */
    private static byte [] fromHex;

    private byte [] buf;
    private int size;
    /**
     * bufSize always equals buf.length, and size never exceeds it; bytes from size to bufSize are
     * slack.
     */
    private int bufSize; 

    /**
     * Snapshot of another buffer's array and length, taken under that buffer's lock, so it can be
     * read later without holding both locks at once. The array is shared, not copied.
     */
    static class Stamp {

        byte [] buf;
        int size;

        Stamp(byte [] buf, int size) {
            this.buf = buf;
            this.size = size;
        }
    }

    /**
     * Create bytebuffer with default capacity
     */
    public ByteBuffer() {
        this(16);
    }

    /**
     * Initiate bytebuffer with contents
     * @param b bytes to initiate buffer
     */
    public ByteBuffer(byte[] b) {
        // The 16 extra bytes leave room for small appends before the first reallocation.
        this(b.length + 16);
        add(b);
    }

    /**
     * Initiate empty bytebuffer
     * @param bufSize capacity of internal buffer
     */
    public ByteBuffer(int bufSize) {
        this.bufSize = bufSize;
        this.buf = new byte[bufSize];
        this.size = 0;
    }

    /**
     * Ensure that buffer can hold sz bytes
     * @param sz
     */
    synchronized public void ensureCapacity(int sz) {
        if(sz>bufSize) {
            // Example: capacity 16 and sz 17 gives 32; sz 100 gives 100. From capacity 0, doubling
            // stays 0, so sz wins.
            bufSize = Math.max(sz, bufSize<<1); // bufSize at least doubled
            byte[] newBuf = new byte[bufSize];
            // Only live bytes are carried over; slack bytes in the new array start as zero.
            if (size > 0) {
                System.arraycopy(buf, 0, newBuf, 0, size);
            }
            buf = newBuf;
        }
    }

    /**
     * Add one byte.
     * @param b byte to add
     */
    public void addByte(int b) {
        add((byte) b);
    }

    /**
     * Add one byte.
     * @param b byte to add
     */
    synchronized public void add(byte b) {
        this.ensureCapacity(size+1);
        buf[size++] = b;
    }

    /**
     * Add byte array.
     * @param b byte array to add
     */
    public void add(byte[] b) {
        add(b, 0, b.length);
    }

    /**
     * Add byte array.
     * @param b byte array to add
     * @param sz size
     */
    public void add(byte[] b, int sz) {
        add(b, 0, sz);
    }

    /**
     * Add byte array.
     * @param b byte array to add
     * @param pos position
     * @param sz size
     */
    synchronized public void add(byte[] b, int pos, int sz) {
        ensureCapacity(size+sz);
        System.arraycopy(b, pos, buf, size, sz);
        size += sz;
    }

    /**
     * Add two bytes (MSB)
     * @param i bytes to add
     */
    synchronized public void addShortMSB(int i) {
        ensureCapacity(size+2);
        // Big-endian, low 16 bits only: 0x1234 gives 12 34.
        buf[size++] = (byte) (i >>> 8);
        buf[size++] = (byte) (i);
    }

    /**
     * Add two bytes
     * @param i bytes to add
     */
    public void add2(int i) {
        addShortMSB(i);
    }

    /**
     * Add two bytes (LSB)
     * @param i bytes to add
     */
    synchronized public void addShort(int i) {
        ensureCapacity(size+2);
        // Little-endian, low 16 bits only: 0x1234 gives 34 12.
        buf[size++] = (byte) i;
        buf[size++] = (byte) (i >>> 8);
    }

    /**
     * Add four byte integer (LSB)
     * @param i integer to add (LSB)
     */
    synchronized public void addInt(int i) {
        ensureCapacity(size+4);
        // i is reused as the running shifted value: 0x11223344 gives 44 33 22 11.
        buf[size++] = (byte) i;
        buf[size++] = (byte) (i = (i >>> 8));
        buf[size++] = (byte) (i = (i >>> 8));
        buf[size++] = (byte) (i >>> 8);
    }

    /**
     * Add four byte integer (MSB)
     * @param i integer to add (MSB)
     */
    synchronized public void addIntMSB(int i) {
        ensureCapacity(size+4);
        // 0x11223344 gives 11 22 33 44.
        buf[size++] = (byte) (i >>> 24);
        buf[size++] = (byte) (i >>> 16);
        buf[size++] = (byte) (i >>> 8);
        buf[size++] = (byte) (i);
    }

    /**
     * Add a long (8 bytes).
     * @param i long to add
     */
    synchronized public void addLong(long i) {
        addLSBytes(i, 8);
    }

    /**
     * Add the n's least significant bytes of a long (LSB)
     * @param i long to add
     * @param n number of bytes (max 8)
     */
    synchronized public void addLSBytes(long i, int n) {
        // n of zero or less appends nothing. Past 8 the shifted long is 0, so extra bytes are
        // zero: i=0x0102, n=3 gives 02 01 00.
        if (n > 0) {
            ensureCapacity(size + n);
            buf[size++] = (byte)i;
            while (--n > 0) {
                buf[size++] = (byte)(i >>>= 8);
            }
        }
    }

    synchronized private Stamp getStamp() {
        return new Stamp(buf, size);
    }

    /**
     * Add another bytebuffer
     * @param bb bytebuffer to add
     */
    public void add(ByteBuffer bb) {
        // The stamp is read under bb's lock, then appended under this lock, so only one lock is
        // held at a time. Passing this buffer appends a copy of its own contents, because the
        // stamp keeps the old array if ensureCapacity replaces it.
        Stamp s = bb.getStamp();
        if (s.size > 0) {
            add(s.buf, s.size);
        }
    }

    /**
     * Get size of bytebuffer.
     * @return size
     */
    public int length() {
        return size;
    }

    /**
     * get possible size of bytebuffer
     * @return size
     */
    public int capacity() {
        return bufSize;
    }

    /**
     * Get a byte array from data in bytebuffer
     * @return the byte array. For performance reasons, this will be the buffer if
     * capacity equals size. Use with care.
     */
    synchronized public byte[] toArray() {
        // When size equals capacity (for example after trimToSize), the internal array itself is
        // returned, so writes to it change this buffer.
        return (size == bufSize) ? getBuf() : getArrayCopy();
    }

    /**
     * Get a byte array copy of the data in bytebuffer
     * @return the byte array copy.
     */
    synchronized public byte[] getArrayCopy() {
        byte[] b = new byte[size];
        System.arraycopy(buf, 0, b, 0, size);
        return b;
    }   

    /**
     * Get a reference to the internal buffer of bytebuffer.
     * OBSERVE: Only valid until data is added, and will contain
     * unused bytes at end if not trimmed.
     * @return the internal buffer
     */
    public byte [] getBuf() {
        // Not synchronized; the array is replaced on growth or trim, so an old reference stops
        // tracking later changes.
        return buf;
    }

    /**
     * Get byte at element pos
     * @param pos the element
     * @return the byte at position
     */
    public byte at(int pos) {
        // Bounded only by the array length: pos between length() and capacity() returns a slack
        // byte without error.
        return buf[pos];
    }

    /**
     * Get last byte
     * @return the last byte
     */
    public byte last() {
        // On an empty buffer this indexes -1 and throws.
        return buf[size-1];
    }

    /**
     * A copy of the bytes from beginIndex to the end
     * @param beginIndex start position
     * @return the byte array
     * @throws IndexOutOfBoundsException
     */
    synchronized public byte[] subarray(int beginIndex) {
        return subarray(beginIndex, size);
    }

    /**
     * A copy of the bytes from beginIndex to endIndex
     * @param beginIndex start position
     * @param endIndex end position
     * @return the byte array
     * @throws IndexOutOfBoundsException
     */
    synchronized public byte[] subarray(int beginIndex, int endIndex) throws IndexOutOfBoundsException {
        // endIndex may equal size. An empty range gives a zero-length array.
        if (endIndex > size || beginIndex<0 || beginIndex>endIndex)
            throw new IndexOutOfBoundsException();
        int sz = endIndex-beginIndex;
        byte[] b = new byte[sz];
        if (sz > 0) {
            System.arraycopy(buf, beginIndex, b, 0, sz);
        }
        return b;
    }

    /**
     * Remove a section of bytebuffer
     * @param beginIndex position to start deleting
     * @param endIndex position to stop deleting
     * @throws IndexOutOfBoundsException
     */
    synchronized public void delete(int beginIndex, int endIndex) throws IndexOutOfBoundsException {
        if (endIndex > size || beginIndex<0 || beginIndex>endIndex)
            throw new IndexOutOfBoundsException();
        int sz = endIndex-beginIndex;
        if (sz > 0) {
            // Shifts the tail left over the gap; capacity is unchanged. Example: size 10,
            // delete(2,5) moves bytes 5..9 to 2..6, and size becomes 7.
            System.arraycopy(buf, endIndex, buf, beginIndex, size-endIndex);
            size -= sz;
        }
    }

    /**
     * Remove buffer contents
     */
    public synchronized void clear() {
        // Capacity and old bytes stay; a later skip exposes them again.
        size = 0;
    }

    /**
     * Enlarge the bytebufffer by sz bytes.
     * @param sz number of bytes to add
     */
    synchronized public void skip(int sz) {
        // The new bytes are not zeroed: they are 0 only if the array is fresh, otherwise stale
        // data from before a clear or delete.
        if (sz > 0) {
            ensureCapacity(size+sz);
            size += sz;
        }
    }

    /**
     * Set the byte on pos to b (growing the buffer if necessary)
     * @param pos position to add
     * @param b byte to put on the specified position
     */
    synchronized public void set(int pos, byte b) {
        // A non-positive skip does nothing, so writing inside the data keeps length. Writing past
        // the end grows length to pos+1 and leaves unzeroed gap bytes.
        skip(1 + pos - size);
        buf[pos] = b;
    }

    /**
     * Set the bytes from pos to b (growing the buffer if necessary)
     * @param pos position to add
     * @param b byte array to put on the specified position
     */
    public void set(int pos, byte[] b) {
        set(pos, b, b.length);
    }

    /**
     * Set the bytes from pos to b (growing the buffer if necessary)
     * @param pos position to add
     * @param b byte array to put on the specified position
     * @param sz size of array to add
     */
    synchronized public void set(int pos, byte[] b, int sz) {
        // Example: set(8, b, 4) on a 10-byte buffer grows length to 12.
        if (pos < 0 || sz < 0) throw new IndexOutOfBoundsException();
        skip(pos + sz - size);
        System.arraycopy(b, 0, buf, pos, sz);
    }

    /**
     * Fill sz bytes from pos with b (growing the buffer if necessary)
     * @param pos position to start filling
     * @param b byte to fill
     * @param sz size to fill
     */
    synchronized public void fill(int pos, byte b, int sz) {
        if (sz <= 0) return;
        // Unlike set, pos may not be beyond size, so filling never leaves an unwritten gap.
        if (pos < 0 || pos > size)
            throw new IndexOutOfBoundsException();

        skip(pos + sz - size);
        for (int i = pos; i < pos + sz; i++) {
            buf[i] = b;
        }
    }

    synchronized public void addMany(byte b, int sz) {
        // Appends sz copies of b; sz of zero or less adds nothing.
        fill(size,b,sz);
    }

    /**
     * Find the first occurence of a byte sequence
     * @param buf in-memory buffer to search 
     * @param key sequence to search for
     * @param start position from where to begin search
     * @return the position of first occurence (-1 if not found)
     */
    public static int indexOf(byte[] buf, byte[] key, int start) {
        return indexOf(buf, buf.length, key,key.length,start);
    }

    public static int indexOf(byte[] buf, int bufSize, byte[] key, int keySize, int start) {
        // start is not checked here. An empty key matches at start whenever start <= bufSize.
        if (keySize > key.length || bufSize > buf.length || keySize < 0)
            throw new IndexOutOfBoundsException();
        return indexOfUnchecked(buf, bufSize, key, keySize, start);
    }

    private static int indexOfUnchecked(byte[] buf, int bufSize, byte[] key, int keySize, int start) {
        // Last start index where the key still fits. If the key is longer than the data, end is
        // negative and the result is -1.
        int end = bufSize-keySize; 
        for(int i=start; i<=end; i++) {
            boolean match = true;
            for(int j=0; j<keySize; j++) {
                if(buf[i+j]!=key[j]) {
                    match = false;
                    break;
                }
            }
            if(match) return i;
        } 
        return -1;
    }

    /**
     * Find the first occurence of a byte sequence
     * @param key sequence to search for
     * @param start position from where to begin search
     * @return the position of first occurence (-1 if not found)
     */
    synchronized public int indexOf(byte[] key, int start) {
        // Only live bytes are searched, never slack.
        return indexOf(buf,size,key,key.length,start);
    }

    /**
     * Find the first occurence of a byte sequence
     * @param key sequence to search for
     * @param start position from where to begin search
     * @return the position of first occurence (-1 if not found)
     */
    public int indexOf(ByteBuffer key, int start) {
        // Key is stamped before taking this lock, so the two buffers' locks are never held
        // together.
        Stamp s = key.getStamp();
        synchronized(this) {
            return indexOf(buf,size,s.buf,s.size,start);
        }
    }

    /**
     * Find the first occurence of a byte sequence
     * @param key byte to search for
     * @param start position from where to begin search
     * @return the position of first occurence (-1 if not found)
     */
    synchronized public int indexOf(byte key, int start) {
        for(int i=start; i<size; i++) {
            if(buf[i]==key) return i;
        }
        return -1;
    }

    /**
     * Trim the buffer to save memory. OBSERVE: cannot tell the difference between
     * a full buffer and a trimmed bytebuffer.
     */
    synchronized public void trimToSize() {
        if (bufSize > size) {
            // Afterwards size equals capacity, so toArray returns the internal array. An empty
            // buffer trims to a zero-length array.
            byte[] newBuf = new byte[bufSize = size];
            if (size > 0) {
                System.arraycopy(buf, 0, newBuf, 0, size);
            }
            buf = newBuf;
        }
    }

    /**
     * Get a hex String representation of the data in bytebuffer
     * @return the String representation
     */
    public String toString() {
        // Only live bytes appear, two lowercase hex digits per byte.
        return toHexString(buf,size);
    }

    /**
     * Create a copy of the data
     * @param src src byteBuffer
     * @param srcPos position in src byteBuffer from witch data is copied
     * @param copyLength number of bytes to copy
     * @return copy of data
     */
    public static byte[] copyByteArray(byte[] src, int srcPos, int copyLength) {
        byte[] res = new byte[copyLength];
        System.arraycopy(src, srcPos, res, 0, copyLength);
        return res;
    }

    /**
     * Create a copy of the data
     * @param src byteBuffer to copy from
     * @return copy of data
     */
    public static byte[] copyByteArray(byte[] src) {
        return copyByteArray(src, 0, src.length);
    }

    /**
     * hashcode of byte array.
     * @param buf array to hash
     * @return hashcode (0 if buf is null)
     */
    public static int hashCode(byte [] buf) {
        return (buf == null) ? 0 : hashCode(buf, buf.length);
    }

    /**
     * hashcode of byte array.
     * @param buf array to hash
     * @param length length
     * @return hashcode
     */
    public static int hashCode(byte[] buf, int length) {
        int hashCode = 1;
        // (h<<5)-h is 31*h, the same formula as Arrays.hashCode. Example: {1} gives 31*1+1 = 32.
        for(int i=0; i<length; i++) hashCode = (hashCode<<5) - hashCode + buf[i];
        return hashCode;
    }

    public static boolean byteCompare(byte[] b1, byte[] b2) {
        // Different lengths return false without comparing bytes.
        return b1.length == b2.length ? byteCompare(b1, b2, b1.length) : false;
    }

    /**
     * Both arrays must hold at least length bytes.
     */
    public static boolean byteCompare(byte[] b1, byte[] b2, int length) {
        for(int i=0; i<length; i++) {
            if(b1[i]!=b2[i]) return false;
        }
        return true;
    }

    /**
     * Translate byte array into hex string
     * @param b buffer
     * @return hex string
     */
    public static String toHexString(byte[] b) {
        return toHexString(b, b.length);
    }

    /**
     * Translate first size bytes of byte array into hex string. 
     * Hint: use copyByteArray for a subarray. 
     * 
     * @param b buffer
     * @param size of buffer as hex string
     * @return hex string
     */
    public static String toHexString(byte[] b, int size) {
        char[] c = new char[size<<1];
        for(int i=0, pos=0; i<size; i++) {
            // The shift sign-extends negative bytes, and the mask keeps only the nibble: 0xA5
            // gives "a5".
            c[pos++] = toHex[(b[i]>>4) & 0xf];
            c[pos++] = toHex[b[i] & 0xf];
        }
        return new String(c);
    }

    /**
     * Lazily built lookup table from hex character to its value (-1 if not a hex character)
     * @return the lookup table
     */
    private synchronized static byte[] getHexTable() {
        // Indexed by char code; entries that are not hex digits stay -1, and parseHexString tests
        // for that.
        if(fromHex == null) {
            fromHex = new byte[256];
            Arrays.fill(fromHex,(byte)-1);
            int pos=0;
            for(char c : toHex)  {
                fromHex[c] = (byte)(pos++);
            }
            pos = 10;
            for(char c : "ABCDEF".toCharArray()) {
                fromHex[c] = (byte)(pos++);        
            }
        }
        return fromHex;
    }

    /**
     * parse hexstring and return byte array. Accepts 0-9, a-f and A-F.
     * @param s the hexstring
     * @return byte array
     * @throws NumberFormatException on invalid hex characters
     */
    public static byte [] parseHexString(String s) {
        // Odd length is rejected before any parsing, with a plain RuntimeException.
        if((s.length() & 1) != 0) {
            throw new RuntimeException("Invalid hex string - odd length.");
        }
        byte[] hexTable = getHexTable();
        int pos = 0;
        char [] x = s.toCharArray();
        byte [] buf = new byte[x.length >>> 1];
        for(int i=0; i<buf.length; i++) {
            // A character past the table is no hex digit either.
            byte high = x[pos] < hexTable.length ? hexTable[x[pos]] : -1;
            byte low =  x[pos+1] < hexTable.length ? hexTable[x[pos+1]] : -1;
            pos += 2;
            if (high < 0 || low < 0) {
                throw new NumberFormatException("Invalid hex characters: " + x[pos-2] + x[pos-1]);
            }
            // Example: "a5" gives high 10 and low 5, which is 0xA5.
            buf[i] = (byte)((high<<4) | low);
        }
        return buf;
    }
}

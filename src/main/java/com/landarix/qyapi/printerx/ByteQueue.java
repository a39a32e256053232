/*
 * Keeps a private copy of the input and a head index that only moves forward. size, pop and peek
 * all count from that head, and nothing can be appended or pushed back. Failed reads throw without
 * moving the head.
 */
package com.landarix.qyapi.printerx;

import java.util.NoSuchElementException;

/**
 * A first-in first-out view over bytes read from the printer, for parsing its reply frames
 * (0x1A, a code, then the payload): pop takes bytes off the head, peek looks ahead without
 * taking.
 */
public class ByteQueue {
    private final byte[] data;
    private int head;

    public ByteQueue(byte[] bytes) {
        // Copying keeps later changes to the caller's array out of the queue; null gives an empty
        // queue.
        data = bytes == null ? new byte[0] : bytes.clone();
        head = 0;
    }

    /**
     * Bytes not yet popped.
     */
    public int size() {
        return data.length - head;
    }

    /**
     * Takes the byte at the head.
     *
     * @throws NoSuchElementException when the queue is empty
     */
    public byte pop() {
        if (head >= data.length) {
            throw new NoSuchElementException("ByteQueue is empty");
        }
        // Returns the head byte, then advances past it.
        return data[head++];
    }

    /**
     * Takes dst.length bytes off the head into dst.
     *
     * @throws NoSuchElementException when fewer bytes are left; nothing is taken then
     */
    public void pop(byte[] dst) {
        // Checked before copying, so a short queue throws with the head unmoved; an empty dst
        // takes nothing.
        if (dst.length > size()) {
            throw new NoSuchElementException("ByteQueue holds " + size() + " bytes, " + dst.length + " asked");
        }
        System.arraycopy(data, head, dst, 0, dst.length);
        head += dst.length;
    }

    /**
     * The byte index places behind the head, without taking it; peek(0) is the head.
     *
     * @throws IndexOutOfBoundsException when index is not below size()
     */
    public byte peek(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size());
        }
        // Counted from the head, so after two pops peek(0) is the third byte of the input.
        return data[head + index];
    }
}

package com.landarix.qyapi.printerx;

import java.util.List;

/**
 * Produces one print job as the frames to write to the printer, in order.
 */
public interface PrintDataMaker {

    /**
     * @param executeCount passed on by the caller; the makers in this package do not read it
     * @return the frames to write in order; an empty frame marks the end of a block (an image or
     * the text)
     */
    List<byte[]> getPrintData(int executeCount);
}

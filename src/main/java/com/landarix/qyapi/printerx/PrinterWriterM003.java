/*
 * Passes parting to the superclass constructor and reports the width given at construction,
 * unchanged, as the widest drawable image; it adds no other behaviour.
 */
package com.landarix.qyapi.printerx;

import java.io.IOException;

/**
 * The M003 model: a print head 576 dots wide.
 */
public class PrinterWriterM003 extends LandaRixPrinterWriter {

    private final int width;

    /**
     * @param parting the most rows of one raster frame
     * @param width   the print head's width in dots
     */
    public PrinterWriterM003(int parting, int width) throws IOException {
        super(parting);
        this.width = width;
    }

    @Override
    protected int getDrawableMaxWidth() {
        return width;
    }
}

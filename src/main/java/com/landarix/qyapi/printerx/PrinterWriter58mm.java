/*
 * Reports the width given to its constructor as the widest drawable image, so the caller chooses
 * the head width; parting is passed straight to the superclass constructor.
 */
package com.landarix.qyapi.printerx;

import java.io.IOException;

/**
 * The 58 mm model (M001): a print head 384 dots wide.
 */
public class PrinterWriter58mm extends LandaRixPrinterWriter {

    private final int width;

    /**
     * @param parting the most rows of one raster frame
     * @param width   the print head's width in dots
     */
    public PrinterWriter58mm(int parting, int width) throws IOException {
        super(parting);
        this.width = width;
    }

    @Override
    protected int getDrawableMaxWidth() {
        return width;
    }
}

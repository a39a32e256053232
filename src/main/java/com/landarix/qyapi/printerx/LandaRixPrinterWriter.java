/*
 * Abstract PrinterWriter base that adds setConcentration, which writes the PrinterUtils
 * concentration command into the writer's own buffer.
 */
package com.landarix.qyapi.printerx;

import java.io.IOException;

public abstract class LandaRixPrinterWriter extends PrinterWriter {
    public LandaRixPrinterWriter() throws IOException {
        super();
    }

    public LandaRixPrinterWriter(int num) throws IOException {
        super(num);
    }

    public void setConcentration(int concentration) throws IOException {
        write(PrinterUtils.printConcentration(concentration));
    }
}

/*
 * Accumulates printer commands as an ordered list of byte chunks, which getPrintData returns as
 * is, whatever executeCount is. Most methods issue a command on the shared PrinterWriter58mm and
 * then move its buffered bytes into the list with getDataAndReset, so each call becomes one chunk.
 * Concentration, feed and raw print append bytes directly without the writer, and printBitmap
 * appends the writer's image chunks. initPrinter clears the list and replaces the writer, and
 * getDataAndClose is meant as the last call.
 */
package com.landarix.qyapi.printerx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 此类用于使用QuYinAPI输出{@link PrinterWriter58mm}的执行内容
 */
@SuppressWarnings({"WeakerAccess", "unused", "SameParameterValue"})
public class LandaRixPrinterMaker implements PrintDataMaker {
    private ArrayList<byte[]> printData = new ArrayList<>();
    private PrinterWriter58mm printer;

    public LandaRixPrinterMaker() {
        try {
            // An IOException from creating the writer is only printed, so the constructor itself
            // never throws.
            initPrinter();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<byte[]> getPrintData(int executeCount) {
        // Returns the live list rather than a copy, so later calls keep growing what a caller
        // already holds.
        return printData;
    }


    /**
     * 清空打印数据并重新创建打印机
     *
     * @throws IOException 设备输出异常
     */
    public void initPrinter() throws IOException {
        printData.clear();
        printer = new PrinterWriter58mm(0xff, 384);
    }

    public PrinterWriter getPrinter() {
        return printer;
    }

    /**
     * 打印浓度
     *
     * @param concentration 浓度
     * @throws IOException 设备输出异常
     */
    public void setPrintConcentration(int concentration) throws IOException {
        // The cast keeps only the low 8 bits of the value, for example 300 becomes 44.
        printData.add(new byte[]{0x1f, 0x11, 0x02, (byte) concentration});
    }


    /**
     * 设置对齐方式为中间对齐
     *
     * @throws IOException 设备输出异常
     */
    public void setAlignCenter() throws IOException {
        printer.setAlignCenter();
        printData.add(printer.getDataAndReset());
    }

    /**
     * bitmap打印
     *
     * @param fileName bitmap  文件位置
     * @throws IOException 设备输出异常
     */
    public void printBitmap(String fileName) throws IOException {
        // Image chunks are appended directly rather than through getDataAndReset, so each image
        // keeps its own chunk boundaries.
        ArrayList<byte[]> dataList = printer.getImageByte(fileName);
        printData.addAll(dataList);
    }

    public void printLineFeed() throws IOException {
        printer.printLineFeed();
        printData.add(printer.getDataAndReset());
    }

    /**
     * 切纸
     *
     * @throws IOException 设备输出异常
     */
    public void feedPaperCutPartial() throws IOException {
        printer.printBlock();
        printData.add(printer.getDataAndReset());

    }

    /**
     * 方法获取打印数据,只调一次
     *
     * @throws IOException 设备输出异常
     */
    public void getDataAndClose() throws IOException {
        // Flushes whatever the writer still buffers as the final chunk.
        printData.add(printer.getDataAndClose());
    }


    /**
     * 打印字符串
     *
     * @param text 要打印的文字
     * @throws IOException 设备输出异常
     */
    public void printText(String text) throws IOException {

        printer.print(text);
        printData.add(printer.getDataAndReset());
    }

    /**
     * 靠左对齐
     *
     * @throws IOException 设备输出异常
     */
    public void setAlignLeft() throws IOException {
        printer.setAlignLeft();
        printData.add(printer.getDataAndReset());
    }

    /**
     * 出纸
     *
     * @param feedRow 出纸行数，0-255
     * @throws IOException 设备输出异常
     */
    public void feed(int feedRow) throws IOException {
        // Out-of-range values are dropped silently, so feed(256) adds nothing and reports no
        // error.
        if (feedRow < 0 || feedRow > 255) {
            return;
        }
        printData.add(PrintCommands.printFeedPaper(feedRow));
    }

    /**
     * 直接添加原始打印数据
     *
     * @param info 打印数据
     */
    public void print(byte[] info) {
        printData.add(info);
    }
}

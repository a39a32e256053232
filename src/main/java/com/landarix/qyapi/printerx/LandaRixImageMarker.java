/*
 * Builds the ordered byte chunks for an image print job. A Builder collects the concentration,
 * device type, image paths, title and repeat count. getPrintData picks a writer by device type and
 * emits alignment plus concentration as the first chunk. It then emits every image's bytes,
 * repeated count times with an empty chunk after each image, followed by the optional title and
 * the writer's closing data. Any exception is logged, and the chunks built so far are returned.
 */
package com.landarix.qyapi.printerx;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LandaRixImageMarker implements PrintDataMaker {
    @NonNull
    private Builder builder;
    private static final String
            DEVICE_TYPE_M001 = "",
            DEVICE_TYPE_M003 = "";


    @Override
    public List<byte[]> getPrintData(int executeCount) {
        List<byte[]> printDataList = new ArrayList<>();
        try {
            LandaRixPrinterWriter imageWriter;
            String deviceType = builder.deviceType;
            // If deviceType was never set, this call throws before anything is added, so the catch
            // logs it and an empty list is returned.
            if (deviceType.equals(DEVICE_TYPE_M001)) {
                imageWriter = new PrinterWriter58mm(0xff, 384);
            } else if (deviceType.equals(DEVICE_TYPE_M003)) {
                imageWriter = new PrinterWriterM003(0xff, 576);
            } else {
                // Any other device type falls back to the 384-dot 58mm writer.
                imageWriter = new PrinterWriter58mm(0xff, 384);
            }
            imageWriter.setAlignCenter();

            imageWriter.setConcentration(builder.concentration);
            // Alignment and concentration are flushed together as one chunk ahead of all image
            // data.
            printDataList.add(imageWriter.getDataAndReset());

            if (!builder.images.isEmpty()) {
                // Each path is converted once and cached, so repeated copies reuse the same bytes;
                // a duplicate path shares one map entry but is still printed each time it appears
                // in the list.
                Map<String, ArrayList<byte[]>> map = new HashMap<>();
                for (String path : builder.images) {
                    map.put(path, imageWriter.getImageByte(path));
                }
                // Example: count 2 with images [a, b] gives a, empty, b, empty, a, empty, b,
                // empty.
                for (int i = 0; i < builder.count; i++) {
                    for (String path : builder.images) {
                        printDataList.addAll(map.get(path));
                        printDataList.add(new byte[]{});
                    }
                }
                map.clear();
            }

            if (!TextUtils.isEmpty(builder.title)) {
                imageWriter.print(builder.title);
            }
            printDataList.add(new byte[]{});

            // Closing data goes last, and the title text written above is included in it.
            printDataList.add(imageWriter.getDataAndClose());
        } catch (Exception e) {
            Log.e("LandaRixImageMarker", Log.getStackTraceString(e));
        }
        return printDataList;
    }

    private LandaRixImageMarker(Builder builder) {
        this.builder = builder;
    }

    public static class Builder {
        private int concentration;
        private String deviceType;


        private List<String> images = new ArrayList<>();
        private String title;
        /**
         * Defaults to one copy; count(i) ignores zero and negative values, so the job never prints
         * fewer than one copy.
         */
        private int count = 1;

        public Builder concentration(int i) {
            concentration = i;
            return this;
        }

        public Builder image(String path) {
            images.add(path);
            return this;
        }

        public Builder image(String[] paths) {
            images.addAll(Arrays.asList(paths));
            return this;
        }

        public Builder title(String text) {
            title = text;
            return this;
        }

        public Builder count(int i) {
            if (i > 0) {
                count = i;
            }
            return this;
        }

        public Builder deviceType(String deviceType) {
            this.deviceType = deviceType;
            return this;
        }

        public LandaRixImageMarker build() {
            return new LandaRixImageMarker(this);
        }
    }
}

/*
 * Serializable data for one template: type and subType codes, text entries, and freehand strokes,
 * each stroke holding a brush color, brush size and point list.
 */
package com.landarix.mprinter.ui.print.template.fragment;

import java.io.Serializable;
import java.util.ArrayList;

public class TemplateModel implements Serializable {
    public int type;
    public int subType;
    public ArrayList<String> datas;
    public ArrayList<LinePath> paths;
    /**
     * Non-static inner class, so each instance needs an enclosing TemplateModel.
     */
    public class LinePath implements Serializable{
        public int brushColor;
        public int brushSize;
        public ArrayList<Point> points;
    }

    public class Point implements Serializable{
        public float x;
        public float y;
    }
}

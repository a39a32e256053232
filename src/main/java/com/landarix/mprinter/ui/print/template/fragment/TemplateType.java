/*
 * Integer codes 0 to 3 for four template kinds, plus one display label string for each kind.
 */
package com.landarix.mprinter.ui.print.template.fragment;

public class TemplateType {
    public static final int STICKYNOTE = 0;
    public static final int TODO = 1;
    public static final int DECORATE = 2;
    public static final int CURRICULUM = 3;

    public static final String TODOSTRING="待办清单";
    public static final String STICKYNOTESTRING="便利贴";
    public static final String DECORATESTRING="装饰框";
    public static final String CURRICULUMSTRING="课程表";


}

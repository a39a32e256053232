/*
 * Holds one image template's data as a serializable bean: three picture strings, two Frame values,
 * and integer row, column and line-width settings. Either build it empty and fill it with setters,
 * or pass all eight values to the full constructor. No setter checks or converts its input, so
 * each getter returns exactly what was stored.
 */
package com.landarix.mprinter.api.responder;

import java.io.Serializable;

public class ImgTemplate implements Serializable{

	/** 模板图片 */
	private String templateThumbPic;
	
	/** 编辑模板图片 */
	private String templateEditPic;
	
	/** 编辑模板图标 */
	private String templateEditIcon;
	
	private Frame imageFrame;
	
	private Frame editFrame;

	/**
	 * Stays 0 until set when the no-argument constructor is used, and any int, negative included,
	 * is accepted.
	 */
	private int templateRows;
	
	private int templateColumns;
	
	private int templateLineWidth;

	/** 模板图片 */
	public String getTemplateThumbPic() {
		return templateThumbPic;
	}

	public void setTemplateThumbPic(String templateThumbPic) {
		this.templateThumbPic = templateThumbPic;
	}

	public String getTemplateEditPic() {
		return templateEditPic;
	}

	public void setTemplateEditPic(String templateEditPic) {
		this.templateEditPic = templateEditPic;
	}

	public Frame getImageFrame() {
		return imageFrame;
	}

	public void setImageFrame(Frame imageFrame) {
		this.imageFrame = imageFrame;
	}

	public Frame getEditFrame() {
		return editFrame;
	}

	public void setEditFrame(Frame editFrame) {
		this.editFrame = editFrame;
	}

	/**
	 * 无参构造
	 */
	public ImgTemplate() {
		// Leaves the strings and Frames null and the three ints 0 until the setters run.
		super();
	}

	public int getTemplateRows() {
		return templateRows;
	}

	public void setTemplateRows(int templateRows) {
		this.templateRows = templateRows;
	}

	public int getTemplateColumns() {
		return templateColumns;
	}

	public void setTemplateColumns(int templateColumns) {
		this.templateColumns = templateColumns;
	}

	public int getTemplateLineWidth() {
		return templateLineWidth;
	}

	public void setTemplateLineWidth(int templateLineWidth) {
		this.templateLineWidth = templateLineWidth;
	}

	public String getTemplateEditIcon() {
		return templateEditIcon;
	}

	public void setTemplateEditIcon(String templateEditIcon) {
		this.templateEditIcon = templateEditIcon;
	}

	/**
	 * 带参构造
	 */
	public ImgTemplate(String templateThumbPic, String templateEditPic, String templateEditIcon, Frame imageFrame,
			Frame editFrame, int templateRows, int templateColumns, int templateLineWidth) {
		// Arguments are stored in parameter order: thumbnail picture, edit picture, edit icon,
		// image frame, edit frame, rows, columns, line width. Swapping the two Frames or the three
		// ints still compiles.
		super();
		this.templateThumbPic = templateThumbPic;
		this.templateEditPic = templateEditPic;
		this.templateEditIcon = templateEditIcon;
		this.imageFrame = imageFrame;
		this.editFrame = editFrame;
		this.templateRows = templateRows;
		this.templateColumns = templateColumns;
		this.templateLineWidth = templateLineWidth;
	}

	
	
}

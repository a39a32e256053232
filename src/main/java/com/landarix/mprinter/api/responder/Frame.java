/*
 * Plain serializable holder for a rectangle given by its top-left corner and its size. Nothing
 * checks the values, so zero or negative sizes are stored as given, and the no-argument
 * constructor leaves all four at zero.
 */
package com.landarix.mprinter.api.responder;

import java.io.Serializable;

/**
 * A rectangle on a template's image, in the image's pixels: the whole picture (imageFrame) or
 * the area the user writes in (editFrame).
 */
public class Frame implements Serializable {

	/** 左上角横坐标 */
	private int frameX;

	/** 左上角纵坐标 */
	private int frameY;

	/**
	 * Width and height use the same pixel units as the corner coordinates.
	 */
	private int frameWidth;

	private int frameHeight;

	public Frame() {
		super();
	}

	public Frame(int frameX, int frameY, int frameWidth, int frameHeight) {
		super();
		this.frameX = frameX;
		this.frameY = frameY;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
	}

	public int getFrameX() {
		return frameX;
	}

	public void setFrameX(int frameX) {
		this.frameX = frameX;
	}

	public int getFrameY() {
		return frameY;
	}

	public void setFrameY(int frameY) {
		this.frameY = frameY;
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth) {
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight) {
		this.frameHeight = frameHeight;
	}
}

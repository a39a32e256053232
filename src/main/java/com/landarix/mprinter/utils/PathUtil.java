/*
 * Builds absolute path strings for app folders under an "MPrinter" root on external storage. Each
 * accessor joins the root with one fixed subfolder name through pathCombin; no folder is created
 * here.
 */
package com.landarix.mprinter.utils;

import android.os.Environment;

import java.io.File;

public class PathUtil {
	private static final String FILTER = "filter";
	private static final String WORD = "word";
	private static final String FONT = "fonts";
	private static final String IMAGES = "images";
	/**
	 * The leading dot makes this a hidden folder by Unix convention.
	 */
	private static final String PRINT_INFO = ".info";
	private static final String ROOT = "MPrinter";

	private static String root() {
		String sdcardDir = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		return pathCombin(sdcardDir, ROOT);
	}

	public static String fonts() {
		return pathCombin(root(), FONT);
	}

	public static String images() {
		return pathCombin(root(), IMAGES);
	}

	public static String word() {
		return pathCombin(root(), WORD);
	}

	public static String printInfo() {
		return pathCombin(root(), PRINT_INFO);
	}

	public static String filter() {
		return pathCombin(root(), FILTER);
	}

	/**
	 * Needs at least one element, since paths[0] is read before the loop. For example, ("/sdcard",
	 * "MPrinter") gives "/sdcard/MPrinter". No separator is removed, so parts ending in one
	 * produce a double separator.
	 */
	public static String pathCombin(String... paths) {
		StringBuilder builder = new StringBuilder();
		builder.append(paths[0]);
		for (int i = 1; i < paths.length; i++) {
			builder.append(File.separator).append(paths[i]);
		}
		return builder.toString();
	}

	/**
	 * The file name is just the epoch seconds, so calls within one second return the same path.
	 */
	public static String getJPGSFileName() {
		return images() + File.separator + System.currentTimeMillis() / 1000
				+ ".jpg";
	}
}

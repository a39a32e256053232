package com.landarix.mprinter.utils;

import android.graphics.Bitmap;

public class OtsuUtils {
	/**
	 * Iterative threshold: the cut moves to the midpoint of the mean grey below and above it until
	 * it stops changing, for at most 100 rounds. With only greys 10 and 250, the start 130 gives
	 * means 10 and 250, midpoint 130, so 130 is returned.
	 */
	private static int getThreshold(Bitmap bitmap) {

		int[] lArr = new int[256];
		int[] grayArr = BitmapUtil.getGrayArr(bitmap);

		// 灰度值总值
		int allValue = 0;
		int length = 0;

		for (int i = 0, j = grayArr.length; i < j; i++) {
			// Grey values must lie in 0..255 to index the histogram.
			lArr[grayArr[i]]++;
		}
		
		length = grayArr.length;
		for (int i = 1; i < lArr.length; i++) {
			allValue += lArr[i] * i;
		}

		int startIndex = findIndexNonZero(lArr);//起始值
		int endIndex = findLastIndexNonZero(lArr);//结束值
		int tempAvg = (startIndex + endIndex) >> 1;
		
		if(startIndex==endIndex){
			return tempAvg;
		}
		
		// 最多迭代100次
		for (int count = 0; count < 100; count++) {
			int tempValue = 0;
			int tempNum = 0;
			for (int i = startIndex; i <= tempAvg; i++) {
				tempValue += lArr[i] * i;
				tempNum += lArr[i];
			}
			int avg = (tempValue / tempNum + (allValue - tempValue)
					/ (length - tempNum)) >> 1;// 计算出临时的平均灰度值
			if (tempAvg == avg) {
				return tempAvg;
			}
			tempAvg = avg;
		}
		return tempAvg;

	}

	/**
	 * find the first index after 0 whose value is not zero.
	 * 
	 * @param larr
	 * @return
	 */
	private static int findIndexNonZero(int[] larr) {
		for (int i = 1; i < larr.length; i++) {
			if (larr[i] > 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * find the last index which value is not zero.
	 * 
	 * @param larr
	 * @return
	 */
	private static int findLastIndexNonZero(int[] larr) {
		for (int i = larr.length - 1; i >= 0; i--) {
			if (larr[i] > 0) {
				return i;
			}
		}
		return -1;
	}

	public static Bitmap fetchResult(Bitmap... bitmap) {
		return null;
	}
}

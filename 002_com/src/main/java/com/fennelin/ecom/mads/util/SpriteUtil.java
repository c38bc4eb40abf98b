package com.fennelin.ecom.mads.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Images shipped on the classpath under assets/, and the browser buttons cut from one sprite sheet:
 * six 70-px columns (back, forward, reload, stop, open outside, close) by three rows (normal,
 * pressed, disabled). Each SPRITE_x_y is {x, y, width, height}.
 */
public class SpriteUtil {

	private static final String SPRITE_SHEET = "assets/fennelin_ecom_mads_sprite.png";

	private static final int SIZE = 70;

	public static final int[] SPRITE_0_0 = { 0, 0, SIZE, SIZE };
	public static final int[] SPRITE_0_70 = { 0, 70, SIZE, SIZE };
	public static final int[] SPRITE_0_140 = { 0, 140, SIZE, SIZE };
	public static final int[] SPRITE_70_0 = { 70, 0, SIZE, SIZE };
	public static final int[] SPRITE_70_70 = { 70, 70, SIZE, SIZE };
	public static final int[] SPRITE_70_140 = { 70, 140, SIZE, SIZE };
	public static final int[] SPRITE_140_0 = { 140, 0, SIZE, SIZE };
	public static final int[] SPRITE_140_70 = { 140, 70, SIZE, SIZE };
	public static final int[] SPRITE_210_0 = { 210, 0, SIZE, SIZE };
	public static final int[] SPRITE_210_70 = { 210, 70, SIZE, SIZE };
	public static final int[] SPRITE_280_0 = { 280, 0, SIZE, SIZE };
	public static final int[] SPRITE_280_70 = { 280, 70, SIZE, SIZE };
	public static final int[] SPRITE_350_0 = { 350, 0, SIZE, SIZE };
	public static final int[] SPRITE_350_70 = { 350, 70, SIZE, SIZE };

	private static Bitmap sprite;

	public static Bitmap loadBitmap(String path) {
		InputStream is = SpriteUtil.class.getClassLoader().getResourceAsStream(path);
		if (null == is) {
			throw new IllegalArgumentException("No image at " + path);
		}
		try {
			return BitmapFactory.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				ExceptionReporter.getInstance().report(e);
			}
		}
	}

	public static Drawable loadDrawable(String path) {
		return new BitmapDrawable(SDKUtils.getContext().getResources(), loadBitmap(path));
	}

	public static synchronized Drawable cropSprite(int[] rect) {
		if (null == sprite) {
			sprite = loadBitmap(SPRITE_SHEET);
		}
		Bitmap cell = Bitmap.createBitmap(sprite, rect[0], rect[1], rect[2], rect[3]);
		return new BitmapDrawable(SDKUtils.getContext().getResources(), cell);
	}
}

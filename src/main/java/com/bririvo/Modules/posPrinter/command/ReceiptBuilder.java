package com.bririvo.Modules.posPrinter.command;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes one receipt as ESC/POS commands for a thermal printer at 8 dots a millimetre. The settings
 * hold until print; a bitmap becomes raster data as soon as it is added.
 */
public class ReceiptBuilder {
	private static final int ESC = 0x1b;
	private static final int GS = 0x1d;
	private static final int DOTS_PER_MM = 8;

	private int paperSize;
	private int maxLines;
	private int headerHeight;
	private Direction direction = Direction.FORWARD;
	private FontSize fontSize = FontSize.NORMAL;
	private int originX;
	private int originY;
	private Toggle option;
	private final List<Raster> rasters = new ArrayList<Raster>();
	private final List<byte[]> command = new ArrayList<byte[]>();

	/**
	 * The paper size gives the print area's width; raster rows past maxLines x 8 dots are not sent.
	 */
	public void setSize(int paperSize, int maxLines) {
		this.paperSize = paperSize;
		this.maxLines = maxLines;
	}

	public void setHeaderHeight(int headerHeight) {
		this.headerHeight = headerHeight;
	}

	public void setDirection(Direction direction, FontSize fontSize) {
		this.direction = direction;
		this.fontSize = fontSize;
	}

	public void setOrigin(int x, int y) {
		this.originX = x;
		this.originY = y;
	}

	public void setOption(Toggle option) {
		this.option = option;
	}

	public void clear() {
		rasters.clear();
	}

	/**
	 * The raster is width dots wide, (width + 7) / 8 bytes a row, with a bit set for each pixel whose
	 * luminance is under 128. Pixels past the bitmap's own width stay blank.
	 */
	public void addBitmap(int x, int y, PrintMode mode, int width, Bitmap bitmap) {
		int rowBytes = (width + 7) / 8;
		int height = bitmap.getHeight();
		byte[] data = new byte[rowBytes * height];
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < Math.min(width, bitmap.getWidth()); i++) {
				int pixel = bitmap.getPixel(i, j);
				if (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114 < 128000) {
					data[j * rowBytes + i / 8] |= 0x80 >> (i % 8);
				}
			}
		}
		rasters.add(new Raster(x, y, mode, rowBytes, height, data));
	}

	/**
	 * Writes the receipt m x n times, each copy from ESC @ to its paper feed and, with the option ON,
	 * its cut.
	 */
	public void print(int m, int n) {
		int areaWidth = paperSize * DOTS_PER_MM;
		for (int copy = 0; copy < m * n; copy++) {
			add(ESC, '@');
			add(ESC, '{', direction.value);
			add(GS, '!', fontSize.value);
			add(GS, 'W', areaWidth % 256, areaWidth / 256);
			feed(headerHeight);
			for (Raster raster : rasters) {
				int rows = Math.min(raster.height, maxLines * DOTS_PER_MM);
				int left = originX + raster.x;
				feed(originY + raster.y);
				add(GS, 'L', left % 256, left / 256);
				add(GS, 'v', '0', raster.mode.value, raster.rowBytes % 256, raster.rowBytes / 256, rows % 256, rows / 256);
				command.add(Arrays.copyOf(raster.data, raster.rowBytes * rows));
			}
			add(ESC, 'd', 3);
			if (option == Toggle.ON) {
				add(GS, 'V', 1);
			}
		}
	}

	public List<byte[]> getCommand() {
		return command;
	}

	/** ESC J feeds at most 255 dots at a time. */
	private void feed(int dots) {
		for (; dots > 0; dots -= 255) {
			add(ESC, 'J', Math.min(dots, 255));
		}
	}

	private void add(int... bytes) {
		byte[] part = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			part[i] = (byte) bytes[i];
		}
		command.add(part);
	}

	private static class Raster {
		final int x;
		final int y;
		final PrintMode mode;
		final int rowBytes;
		final int height;
		final byte[] data;

		Raster(int x, int y, PrintMode mode, int rowBytes, int height, byte[] data) {
			this.x = x;
			this.y = y;
			this.mode = mode;
			this.rowBytes = rowBytes;
			this.height = height;
			this.data = data;
		}
	}
}

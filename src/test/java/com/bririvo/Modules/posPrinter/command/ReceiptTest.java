package com.bririvo.Modules.posPrinter.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bririvo.Modules.posPrinter.PosPrinterModule;
import com.bririvo.Modules.posPrinter.command.template.TemplateElement;
import com.bririvo.Modules.posPrinter.command.template.TemplateParser;
import com.bririvo.Modules.posPrinter.receipt.BluetoothPrinterHelper;
import com.uzmap.pkg.uzcore.UZWebView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiptTest {
	/** A 24 x 24 black PNG. */
	private static final String SQUARE = "iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAIAAABvFaqvAAAAFklEQVR42mNgGAWjYBSMglEwCoYPAAAG2AABHRZIjgAAAABJRU5ErkJggg==";

	@Test
	public void buildReceiptRastersEachElementWhereItIsDrawn() {
		new PosPrinterModule(new UZWebView(RuntimeEnvironment.getApplication()));
		byte[] data = BluetoothPrinterHelper.buildReceipt(80, 40, 0, "<receipt>"
				+ "<text size=\"40\">Hello</text><text left=\"300\" size=\"40\">World</text>"
				+ "<img top=\"100\">" + SQUARE + "</img><qr left=\"300\" top=\"100\" width=\"100\">receipt 7</qr></receipt>");
		assertTrue(dark(data, 0, 0, 150, 50) > 0);
		assertTrue(dark(data, 300, 0, 450, 50) > 0);
		assertEquals(24 * 24, dark(data, 0, 100, 24, 124));
		assertTrue(dark(data, 300, 100, 400, 200) > 0);
		assertEquals(0, dark(data, 150, 0, 300, 400));
		assertEquals(0, dark(data, 0, 130, 300, 400));
	}

	@Test
	public void parserKeepsTagsAttributesAndTextInOrder() {
		TemplateParser parser = new TemplateParser("<r><text left=\"5\" bold=\"1\">Hi</text><line/><qr>x y</qr></r>");
		assertEquals(3, parser.elements.size());
		TemplateElement text = parser.elements.get(0);
		assertEquals("text", text.tagName);
		assertEquals("5", text.getAttribute("left"));
		assertEquals("1", text.getAttribute("bold"));
		assertNull(text.getAttribute("top"));
		assertEquals("Hi", text.content);
		assertEquals("line", parser.elements.get(1).tagName);
		assertEquals("x y", parser.elements.get(2).content);
	}

	@Test(expected = IllegalArgumentException.class)
	public void parserRejectsATemplateThatIsNotWellFormed() {
		new TemplateParser("<r><text>Hi</r>");
	}

	@Test
	public void rasterPacksDarkPixelsAndStopsAtMaxLines() {
		Bitmap bitmap = Bitmap.createBitmap(10, 12, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		bitmap.setPixel(0, 0, Color.BLACK);
		bitmap.setPixel(8, 0, Color.rgb(128, 128, 128));
		bitmap.setPixel(9, 0, Color.rgb(127, 127, 127));
		ReceiptBuilder builder = new ReceiptBuilder();
		builder.setSize(80, 1);
		builder.addBitmap(0, 0, PrintMode.OVERWRITE, 10, bitmap);
		builder.print(1, 1);
		byte[] data = EscPosEncoder.encode(builder.getCommand());
		int at = raster(data);
		assertArrayEquals(new byte[] {0, 2, 0, 8, 0, (byte) 0x80, 0x40}, Arrays.copyOfRange(data, at + 3, at + 10));
		assertEquals(at + 8 + 2 * 8, new String(data, StandardCharsets.ISO_8859_1).indexOf("\u001bd\u0003"));
	}

	@Test
	public void printWritesEachCopyWithItsCut() {
		ReceiptBuilder builder = new ReceiptBuilder();
		builder.setSize(80, 40);
		builder.setOption(Toggle.ON);
		builder.print(2, 1);
		byte[] copy = {0x1b, '@', 0x1b, '{', 0, 0x1d, '!', 0, 0x1d, 'W', (byte) 0x80, 2, 0x1b, 'd', 3, 0x1d, 'V', 1};
		byte[] twice = Arrays.copyOf(copy, copy.length * 2);
		System.arraycopy(copy, 0, twice, copy.length, copy.length);
		assertArrayEquals(twice, EscPosEncoder.encode(builder.getCommand()));
	}

	private static int raster(byte[] data) {
		return new String(data, StandardCharsets.ISO_8859_1).indexOf("\u001dv0");
	}

	/** Counts the dark dots of the first raster in the rectangle from x0, y0 to x1, y1. */
	private static int dark(byte[] data, int x0, int y0, int x1, int y1) {
		int at = raster(data);
		int rowBytes = (data[at + 4] & 0xff) + (data[at + 5] & 0xff) * 256;
		int rows = (data[at + 6] & 0xff) + (data[at + 7] & 0xff) * 256;
		int count = 0;
		for (int y = y0; y < Math.min(y1, rows); y++) {
			for (int x = x0; x < Math.min(x1, rowBytes * 8); x++) {
				count += (data[at + 8 + y * rowBytes + x / 8] >> (7 - x % 8)) & 1;
			}
		}
		return count;
	}
}

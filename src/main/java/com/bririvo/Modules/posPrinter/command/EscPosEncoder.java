package com.bririvo.Modules.posPrinter.command;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Joins the commands that a ReceiptBuilder wrote into the bytes sent to the printer.
 */
public class EscPosEncoder {
	public static byte[] encode(List<byte[]> command) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : command) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}
}

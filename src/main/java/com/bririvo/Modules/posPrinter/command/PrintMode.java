package com.bririvo.Modules.posPrinter.command;

/**
 * Raster scaling, as GS v 0's m: OVERWRITE prints dot for dot.
 */
public enum PrintMode {
	OVERWRITE(0);

	final int value;

	PrintMode(int value) {
		this.value = value;
	}
}

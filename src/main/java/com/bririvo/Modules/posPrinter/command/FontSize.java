package com.bririvo.Modules.posPrinter.command;

/**
 * Character size, as GS !.
 */
public enum FontSize {
	NORMAL(0);

	final int value;

	FontSize(int value) {
		this.value = value;
	}
}

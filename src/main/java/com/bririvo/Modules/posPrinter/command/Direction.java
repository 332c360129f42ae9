package com.bririvo.Modules.posPrinter.command;

/**
 * Print direction, as ESC {: FORWARD is upright.
 */
public enum Direction {
	FORWARD(0);

	final int value;

	Direction(int value) {
		this.value = value;
	}
}

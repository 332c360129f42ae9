package com.bririvo.Modules.posPrinter.command;

/**
 * Receipt option: ON ends each copy with a paper cut.
 */
public enum Toggle {
	ON
}

/*
 * Status values with no attached data or behavior.
 */
package com.jalvafen.android.enums;

public enum BraberaStatus {
	UNKNOWN,
	NOT_AVAILABLE,
	NOT_INSTALLED
}

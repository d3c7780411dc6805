// Stand-in for com.macrofocus.treemap, written from the project's call sites only.
package com.macrofocus.treemap;

/**
 * A column of the table behind a treemap, by which it can be sized, coloured, labelled or grouped.
 */
public final class TreeMapField {

	private final String name;
	int column;
	Class<?> type;

	TreeMapField(int column, String name, Class<?> type) {
		this.column = column;
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	/** The class of the column's values. */
	public Class<?> getType() {
		return type;
	}

	@Override
	public String toString() {
		return name;
	}
}

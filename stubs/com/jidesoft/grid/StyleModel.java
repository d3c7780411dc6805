// Stand-in for com.jidesoft.grid, written from the project's call sites only.
package com.jidesoft.grid;

/** The styling of a table's cells, held beside its data. */
public interface StyleModel {
}

/*
 * Checks one table row after an edit to updatedColumn and returns its error, or null when the row
 * passes.
 */
package com.cysalix.rflow.core.common.keyvalue;

import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.common.table.KeysTableRow;

@FunctionalInterface
public interface TableRowValidator {

	public ValueError validate(Key<?> self, KeysTableModel value, KeysTableRow row, int updatedColumn);
	
}

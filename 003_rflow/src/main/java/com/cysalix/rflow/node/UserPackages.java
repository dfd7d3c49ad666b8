/*
 * Holds a user-edited list of R packages as a two-column table value (name, attach flag) and
 * converts it to and from RPackage objects. The static keys define the columns: the name column
 * offers package completion and attach defaults to false. The constructor registers the table so
 * getValue(TABLE) resolves. Rows with an empty name are filtered by the row predicate, and reading
 * back also drops names that are only whitespace.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.core.app.r.base.RPackage;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.common.table.KeysTableRow;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class UserPackages extends com.cysalix.rflow.core.common.keyvalue.ValueMap {
	private static final RChoiceKey NAME = RChoiceKey.builder("package_column", Messages.getString("View.RequiredPackagesView.package_name"))
			.setCompletionSupport(RChoiceProvider.packages())
			.build();
	
	private static final BoolKey ATTACH = BoolKey.builder("package_attach", Messages.getString("View.RequiredPackagesView.attach"))
			.setDefaultValue(false)
			.build();
	
	/**
	 * The row predicate decides which rows getValidValues returns below.
	 */
	public static final RTableKey TABLE = RTableKey.builder("user_package_list", "packages", NAME, ATTACH)
			.setUiControls(GeneralTableModel.UI_DEFAULT)
			.setRowPredicate(getPackageNameRowPredicate())
			.setLabelPosition("none")
			.build();
	
	public UserPackages() {
		registerKeys(TABLE);
	}
	
	public List<RPackage> getRPackageList() {
		// Names and attach flags are read separately and paired by index, so both lists must line
		// up row for row.
		List<String> names = getValue(TABLE).getValidValues(NAME);
		List<Boolean> attaches = getValue(TABLE).getValidValues(ATTACH);
		
		List<RPackage> result = new ArrayList<>();
		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			boolean attach = attaches.get(i);
			// Example: rows ("dplyr", true) and ("  ", false) yield one package, dplyr with attach
			// true; the blank name is skipped even if the predicate accepted it.
			if (!name.trim().isEmpty()) {
				// Every package read from this table is built with true as the second argument.
				result.add(new RPackage(name, true, attach));
			}
		}
		
		return result;
	}
	
	public void setRPackageList(List<RPackage> list) {
		// Existing rows are cleared first, so the table ends up holding exactly the given list in
		// its order.
		getValue(TABLE).removeAllRows();
		int count = 0;
		for (RPackage p : list) {
			getValue(TABLE).insertNewRow(count++, p.getName(), p.isAttach());
		}
	}
	
	
	@Override
	public UserPackages copy() {
		// The cast relies on super.copy returning an instance of this class.
		return (UserPackages) super.copy();
	}
	
	
	/**
	 * A row is valid when its first column, the package name, holds a value its key does not treat
	 * as empty.
	 */
	private static final Predicate<KeysTableRow> getPackageNameRowPredicate() {
		return (row) -> {
			@SuppressWarnings("unchecked")
			Key<Object> key = (Key<Object>) row.getColumnKey(0);
			Object value = row.getValue(0);
			return !key.isValueEmpty(value);
		};
	}
}

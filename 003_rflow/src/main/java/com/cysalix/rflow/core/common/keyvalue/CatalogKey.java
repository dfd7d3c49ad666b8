/*
 * Defines a table key that also carries a menu element, built through a generic builder that
 * presets catalog-style table options before any caller setters run.
 */
package com.cysalix.rflow.core.common.keyvalue;

import com.cysalix.rflow.core.common.table.GeneralTableModel;

/**
 * カタログ構造を持つ値を表現するKeyです。 デフォルトでTableKeyをベースにしています。
 *
 *
 */
public class CatalogKey extends TableKey {

	private MenuElement menu;

	protected CatalogKey(CatalogKey.Builder<?> b) {
		super(b);
		this.menu = b.menu;
	}

	@Override
	public int getWidth() {
		// Fixed at -1 whatever width the builder held.
		return -1;
	}

	public MenuElement getMenu() {
		return this.menu;
	}

	// Builder

	public static CatalogKey.Builder<?> builderForCatalog(String id, String title, ValueMapKey vmKey) {
		// The single ValueMapKey becomes the only column, so with the last-column-as-detail
		// default it is also the detail column.
		return new Builder2(id, title, vmKey);
	}

	private static class Builder2 extends Builder<Builder2> {
		public Builder2(String id, String title, Key... columns) {
			super(id, title, columns);
		}

		@Override
		protected Builder2 self() {
			return this;
		}
	}

	public static abstract class Builder<T extends Builder<T>> extends TableKey.Builder<T> {

		private MenuElement menu;

		public Builder(String id, String title, Key... columns) {
			super(id, title, columns);
			// Defaults are set here, before the caller gets the builder, so later setter calls
			// override them.
			setUseLastColumnAsDetail(true);
			setUiControls(GeneralTableModel.UI_DEFAULT2);
			setUnboundTableArea(false);
			setHideHeader(true);
			setGrowY(true);
			setGrowX(true);
		}

		public T setMenu(MenuElement menu) {
			this.menu = menu;
			return self();
		}

		public CatalogKey build() {
			return new CatalogKey(this);
		}
	}
}

/*
 * Defines a string key whose value is a file or directory path. It records whether files,
 * directories or both may be picked, whether the picker opens or saves, which start directory to
 * use, whether abstract paths are allowed, and whether the file name can be edited. Keys read from
 * YAML get only the defaults: files only, the workspace directory and a minimum width of 300,
 * unless the YAML sets minWidth.
 */
package com.cysalix.rflow.core.common.keyvalue;

import java.util.Map;

public class FileKey extends StrKey {

	/** ファイルのみ選択可 */
	public static final int FILE_ONLY = 0;

	/** ディレクトリのみ選択可 */
	public static final int DIRECTORY_ONLY = 1;

	/** ファイルとディレクトリ選択可 */
	public static final int FILE_OR_DIRECTORY = 2;

	/* ファイルを開く　*/
	public static final int TYPE_OPEN = 0;
	/* ファイルを保存する */
	public static final int TYPE_SAVE = 1;

	/** ワークスペース */
	public static final String DEFAULT_DIRECTORY_WORKINGSPACE = ":workingspace";

	/** プロジェクトホーム */
	public static final String DEFAULT_DIRECTORY_PROJECTS_HOME = ":projects_home";

	/** ドキュメント */
	public static final String DEFAULT_DIRECTORY_USER_DOCUMENTS = ":user_documents";

	/**
	 * Minimum width used by both the YAML constructor and the builder.
	 */
	private static final int DEFAULT_MIN_WIDTH = 300;

	private int mode;

	private int type;

	/**
	 * Starts at the workspace marker, and the builder replaces it only with a non-null value.
	 */
	private String defaultDirectory = DEFAULT_DIRECTORY_WORKINGSPACE;

	private boolean abstractPathEnabled = true;

	private boolean fileNameEdit;

	public FileKey(Map<?, ?> yaml) {
		super(yaml);
		mode = FILE_ONLY;
		if (!yaml.containsKey("minWidth")) {
			this.minWidth = DEFAULT_MIN_WIDTH;
		}
	}

	protected FileKey(Builder<?> builder) {
		super(builder);
		mode = builder.mode;
		type = builder.type;
		// A null builder directory keeps the workspace default.
		if (builder.defaultDirectory != null) {
			this.defaultDirectory = builder.defaultDirectory;
		}
		abstractPathEnabled = builder.abstractPathEnabled;
		fileNameEdit = builder.fileNameEdit;
	}

	public int getMode() {
		return mode;
	}

	public int getType() {
		return type;
	}

	public String getDefaultDirectory() {
		return defaultDirectory;
	}

	public boolean isAbstractPathEnabled() {
		return abstractPathEnabled;
	}

	public boolean isFileNameEdit() {
		return fileNameEdit;
	}

	public static Builder<?> builder(String id, String title) {
		return new Builder2(id, title);
	}

	@Override
	protected String getYamlType() {
		return "file";
	}

	@Override
	protected void toYaml(Map<Object, Object> yaml) {
		super.toYaml(yaml);
		// YAML永続化時にmodeは保存しない
	}

	private static class Builder2 extends Builder<Builder2> {

		public Builder2(String id, String title) {
			super(id, title);
		}

		@Override
		protected Builder2 self() {
			return this;
		}

	}

	public static abstract class Builder<T extends Builder<T>> extends StrKey.Builder<T> {

		private int mode;
		private int type;
		private String defaultDirectory;
		private boolean abstractPathEnabled = true;
		private boolean fileNameEdit;

		/**
		 * Defaults are files only, open mode and a minimum width of 300.
		 */
		public Builder(String id, String title) {
			super(id, title);
			mode = FILE_ONLY;
			type = TYPE_OPEN;
			this.setMinWidth(DEFAULT_MIN_WIDTH);
		}

		@Override
		protected abstract T self();

		public FileKey build() {
			return new FileKey(this);
		}

		public T setMode(int mode) {
			this.mode = mode;
			return self();
		}

		public T setType(int type) {
			this.type = type;
			return self();
		}

		public T setDefaultDirectory(String defaultDirectory) {
			this.defaultDirectory = defaultDirectory;
			return self();
		}

		public T setAbstractPathEnabled(boolean abstractPathEnabled) {
			this.abstractPathEnabled = abstractPathEnabled;
			return self();
		}

		public T setFileNameEdit(boolean fileNameEdit) {
			this.fileNameEdit = fileNameEdit;
			return self();
		}

	}

}

package com.cysalix.rflow.core.common.keyvalue;

import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.core.feature.search.SearchContext;
import com.cysalix.rflow.core.feature.search.SearchResult;
import com.cysalix.rflow.core.util.YamlEx;
import com.cysalix.rflow.node.ui.PreviewFunction;
import com.cysalix.rflow.resource.Messages;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 * <PRE>
 * 全ての key の基底クラス.
 * 内部識別用の <code>id</code> と画面（プロパティ）表示用の
 * <code>title</code> を持つ.
 * <p>
 * 識別子 <code>id</code> で等値判定を
 * 行うため、JVM 上で不変（immutable）であることが必須.
 * </PRE>
 * 
 * 
 *
 * @param <V> デフォルト値を表現するJavaのクラス
 */
public abstract class Key<V> implements Validator {
	
	/**
	 * Returns the fallback only when the key is absent or maps to null; any present value must
	 * pass the type check for class c.
	 */
	protected static <V> V yamlValue(V defaultValue, Class<V> c, String key, Map map) {
		Object value = map.get(key);
		if (value == null) return defaultValue;
		return YamlEx.typeCheck(c, value);
	}
	
	/**
	 * No fallback here: an absent key hands null straight to the type check.
	 */
	protected static <V> V yamlObject(Class<V> c, String key, Map map) {
		return YamlEx.typeCheck(c, map.get(key));
	}
	
	public static final String toDefault(String value) {
		return value;
	}
	
	public static final String getDefaultPrefix() {
		 return Messages.getString("Widget.default") + ": ";
	}
	
	// internal key
	protected String id;
	protected String title;

	// subtitle for table column
	protected String subTitle;

	// value of default
	protected V defaultValue;

	// flags
	protected boolean hidden = false; // the property is hidden or not
	protected boolean editable = true; // the property value is editable or not
	protected boolean frequentUpdate = false; // update immediately on Modify
												// event

	protected boolean fillDefaultOnFocus = false; // retrieve the default value
													// if property widget get
													// focus, and keep to be
													// focused.

	protected boolean growY = false;
	protected boolean growX = false;
	protected boolean quietUpdate;
	private boolean required;
	private boolean supportPreview;
	private boolean dynamicDefault;
	private boolean noSave;
	private boolean obsolete;

	// GUI
	protected int height = -1;
	protected int minWidth = -1;
	protected int width = -1;
	protected String labelPosition = null;
	protected String icon;

	// auto linked Key
	protected List<KeyLink> keyLinks;
	
	// auto value linked key
	private AutoValueLink autoValueLink;

	// item importer
	protected List<ItemImporter> importers;

	private boolean noRegister;
	private Function<ValueMap, Boolean> enabledFunction;
	private PreviewFunction<V> previewFunction;
	private TitleLink titleLink;


	/**
	 * コンストラクタ
	 * 
	 * @param id
	 *            識別子
	 * @param defaultValue
	 *            デフォルト値
	 */
	public Key(String id, V defaultValue) {
		this(id, id, defaultValue);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param id
	 *            識別子
	 * @param title
	 *            プロパティのタイトル
	 * @param defaultValue
	 *            デフォルト値
	 */
	public Key(String id, String title, V defaultValue) {
		this.id = id;
		this.title = title;
		this.defaultValue = defaultValue;
	}
	
	/**
	 * コンストラクタ
	 * @param map YAMLノード
	 */
	public Key(Map map) {
		// Field initializers have already run, so each fallback below is the field's declared
		// default (editable true, sizes -1, other flags false); id and title fall back to null.
		this.id = yamlValue(this.id, String.class, "id", map);
		this.title = yamlValue(this.title, String.class, "title", map);
		// The default value is taken unchecked and may be null when the map has no "default"
		// entry.
		this.defaultValue = Utility.cast(map.get("default"));
		this.subTitle = yamlValue(this.subTitle, String.class, "subTitle", map);
		this.height = yamlValue(this.height, Integer.class, "height", map);
		this.minWidth = yamlValue(this.minWidth, Integer.class, "minWidth", map);
		this.width = yamlValue(this.width, Integer.class, "width", map);
		this.labelPosition = yamlValue(this.labelPosition, String.class, "labelPosition", map);
		this.icon = yamlValue(this.icon, String.class, "icon", map);
		this.hidden = yamlValue(this.hidden, Boolean.class, "hidden", map);
		this.editable = yamlValue(this.editable, Boolean.class, "editable", map);
		this.frequentUpdate = yamlValue(this.frequentUpdate, Boolean.class, "frequentUpdate", map);
		this.fillDefaultOnFocus = yamlValue(this.fillDefaultOnFocus, Boolean.class, "fillDefaultOnFocus", map);
		this.growY = yamlValue(this.growY, Boolean.class, "growY", map);
		this.growX = yamlValue(this.growX, Boolean.class, "growX", map);
		this.quietUpdate = yamlValue(this.quietUpdate, Boolean.class, "quietUpdate", map);
		this.required = yamlValue(this.required, Boolean.class, "required", map);
		// The YAML names support-preview and dynamic-default are hyphenated, unlike the other
		// camelCase names; toYaml writes the same spellings back.
		this.supportPreview = yamlValue(this.supportPreview, Boolean.class, "support-preview", map);
		this.dynamicDefault = yamlValue(this.dynamicDefault, Boolean.class, "dynamic-default", map);
		this.noSave = yamlValue(this.noSave, Boolean.class, "noSave", map);
		this.obsolete = yamlValue(this.obsolete, Boolean.class, "obsolete", map);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param builder 不変Ｋｅｙの生成用Builder
	 */
	protected Key(Builder<V, ?> builder) {
		this.id = builder.id;
		this.title = builder.title;
		// The builder stores the default as a plain Object, so it is cast here with no type check.
		this.defaultValue = Utility.cast(builder.getDefaultValue());
		this.subTitle = builder.subTitle;
		this.hidden = builder.hidden;
		this.editable = builder.editable;
		// The builder's link list is shared, not copied; links added to the builder after build
		// also show up on this key.
		this.keyLinks = builder.links;
		this.height = builder.height;
		this.minWidth = builder.minWidth;
		this.width = builder.width;
		this.frequentUpdate = builder.frequentUpdate;
		this.fillDefaultOnFocus = builder.fillDefaultOnFocus;
		this.labelPosition = builder.labelPosition;
		this.growY = builder.growY;
		this.growX = builder.growX;
		this.icon = builder.icon;
		this.quietUpdate = builder.quietUpdate;
		this.required = builder.required;
		this.supportPreview = builder.supportPreview;
		this.dynamicDefault = builder.dynamicDefault;
		this.autoValueLink = builder.autoValueLink;
		this.noSave = builder.noSave;
		this.obsolete = builder.obsolete;
		this.noRegister = builder.noRegister;
		this.enabledFunction = builder.enabledFunction;
		this.previewFunction = Utility.cast(builder.previewFunction);
		this.titleLink = builder.titleLink;
	}

	/**
	 * 値を文字列に変換する。
	 * 
	 * @param value 変換対象の値
	 * @return 文字列
	 */
	public abstract String valueToString(Object value);

	/**
	 * 文字列を<code>this</code>が表現する値に変換する。
	 * 
	 * @param string 文字列
	 * @return 値
	 */
	public abstract Object stringToValue(String string);

	/**
	 * 値のコピーを作成する
	 * 
	 * @param value 値
	 * @return コピーした値
	 */
	public abstract V copyValue(V value);

	/**
	 * Key を XML エレメントに変換する。
	 * @param doc DOMツリー
	 * @param propertyNode Key の要素
	 * @param value 値
	 */
	public abstract void valueToElement(Document doc, Element propertyNode,
			Object value);

	/**
	 * XML エレメントからインスタンスを作成する。
	 * @param propertyNode Key の要素
	 * @return 作成したインスタンス
	 */
	public abstract Object elementToValue(Element propertyNode);

	/**
	 * 原子的な Key か否か
	 * 
	 * @return
	 */
	public abstract boolean isAtomic();
	
	/**
	 * Class of value (Java Class)
	 */
	public abstract Class<?> getJavaClass();
	
	/**
	 * The list is created lazily, so getImporters returns null until the first importer is added.
	 */
	protected void addImporter(ItemImporter importer) {
		if (this.importers == null) {
			this.importers = new ArrayList<ItemImporter>();
		}
		this.importers.add(importer);
	}
	
	/**
	 * 値（Javaのオブジェクト）を YAML で保存可能な形式に変換します.
	 * @param yamlEx YamlEx
	 * @param value プロパティの値
	 * @param defaultValue true：デフォルト値の場合
	 * @return 保存可能な形式
	 */
	public Object valueToYamlValue(YamlEx yamlEx, Object value, boolean defaultValue) {
		return value;
	}
	
	/**
	 * YAML から読み込んだ値（Javaのオブジェクト）を本来の値に変換します.
	 * @param yamlEx YamlEx
	 * @param value YAML から読み込んだ値
	 * @return 値
	 */
	public Object yamlValueToValue(YamlEx yamlEx, Object value) throws Exception {
		return value;
	}
	
	public Object toYaml() {
		Map<Object, Object> map = new LinkedHashMap<Object, Object>();
		toYaml(map);
		return map;
	}
	
	protected String getYamlType() {
		return "";
	}
	
	/**
	 * Only values that differ from the field defaults are written, so a key read back through
	 * Key(Map) gets the same settings. The id and default value are not written here.
	 */
	protected void toYaml(Map<Object, Object> map) {
		map.put("type", this.getYamlType());
		
		if (this.title != null) map.put("title", this.title);
		if (this.height >= 0) map.put("height", this.height);
		if (this.minWidth >= 0) map.put("minWidth", this.minWidth);
		if (this.width >= 0) map.put("width", this.width);
		if (this.subTitle != null) map.put("subTitle", this.subTitle);
		if (this.labelPosition != null) map.put("labelPosition", this.labelPosition);
		if (this.icon != null) map.put("icon", this.icon);
		// editable defaults to true, so only false is written.
		if (this.editable != true) map.put("editable", this.editable);
		if (this.hidden != false) map.put("hidden", this.hidden);
		if (this.frequentUpdate != false) map.put("frequentUpdate", this.frequentUpdate);
		if (this.fillDefaultOnFocus != false) map.put("fillDefaultOnFocus", this.fillDefaultOnFocus);
		if (this.growY != false) map.put("growY", this.growY);
		if (this.growX != false) map.put("growX", this.growX);
		if (this.quietUpdate != false) map.put("quietUpdate", this.quietUpdate);
		if (this.required != false) map.put("required", this.required);
		if (this.supportPreview != false) map.put("support-preview", this.supportPreview);
		if (this.dynamicDefault != false) map.put("dynamic-default", this.dynamicDefault);
		if (this.noSave != false) map.put("noSave", this.noSave);
		if (this.obsolete != false) map.put("obsolete", this.obsolete);
	}
	
	/**
	 * 識別子を返す
	 * 
	 * @return 識別子
	 */
	public String getId() {
		return id;
	}

	/**
	 * プロパティのタイトルを取得する
	 * 
	 * @return プロパティのタイトル.<code>title</code>が<code>null</code>の場合は<code>id</code>と同じ
	 */
	public String getTitle() {
		// A key built with Key(String, V) has a title equal to its id; this fallback only matters
		// when title is null.
		if (title == null) {
			return id;
		} else {
			return title;
		}
	}

	/**
	 * サブタイトルを取得する。
	 * 
	 * @return サブタイトル
	 */
	public String getSubTitle() {
		return subTitle;
	}
	
	/**
	 * デフォルト値を返す。
	 * <p>
	 * <code>null</code> を持たせるなら、このメソッドをオーバライドする
	 * 
	 * @return デフォルト値
	 */
	public V getDefaultValue() {
		// The value is copied on every call so that callers cannot change the shared default. When
		// the default is null, copyValue gets null.
		return copyValue(defaultValue);
	}

	/**
	 * プロパティを非表示にするなら<code>true</code>
	 * 
	 * @return true=プロパティを非表示にする
	 */
	public boolean isHidden() {
		return hidden;
	}

	/**
	 * プロパティの値を変更可能にするなら<code>true</code>
	 * 
	 * @return true：値の変更が可能
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 * canvas resize
	 * 
	 * @return
	 */
	public boolean isGrowY() {
		return growY;
	}

	/**
	 * canvas resize
	 * 
	 * @return
	 */
	public boolean isGrowX() {
		return growX;
	}

	/**
	 * Modify イベント毎に値を処理するなら<code>true</code>
	 * @return true：Modify イベント毎に値を処理する
	 */
	public boolean isFrequentUpdate() {
		return frequentUpdate;
	}

	/**
	 * プロパティウィジェットがフォーカスを受け取った時に、デフォルト値を挿入するなら<code>true</code>
	 * @return
	 */
	public boolean isFillDefaultOnFocus() {
		return fillDefaultOnFocus;
	}

	/**
	 * GUI height
	 * @return
	 */
	public int getHeight() {
		return height;
	}
	
	/**
	 * GUI min width
	 * @return
	 */
	public int getMinWidth() {
		return minWidth;
	}
	
	public int getWidth() {
    	return width;
    }

	/**
	 * キーリンクが構成されているか否か
	 * @return 
	 */
	public boolean isKeyLink() {
		// Both a null list and an empty list mean no links.
		return (this.keyLinks != null) && !this.keyLinks.isEmpty();
	}
	
	/**
	 * Key リンクの情報
	 * @return
	 */
	public List<KeyLink> getKeyLinks() {
		return keyLinks;
	}
	
	public AutoValueLink getAutoValueLink() {
		return autoValueLink;
	}
	
	public boolean isAutoValueLink() {
		return autoValueLink != null;
	}
	
	public BoolKey getAutoValueLinkKey() {
		if (autoValueLink == null) {
			return null;
		}
		// The owning key is passed so the link can derive the key it saves under.
		return autoValueLink.getSaveKey(this);
	}

	/**
	 * アイテムインポータがあるか否か
	 * @return　trueなら、あり
	 */
	public boolean isImporter() {
		return importers != null && !importers.isEmpty();
	}
	
	/**
	 * アイテムインポータ
	 * @return　アイテムインポータ、一つもないなら、null
	 */
	public List<ItemImporter> getImporters() {
		return importers;
	}

	/**
	 * label's location
	 * @return
	 */
	public String getLabelPosition() {
		// A null position is reported as "left"; toYaml still omits the field in that case.
		if (labelPosition == null) {
			return "left";
		} else {
			return labelPosition;
		}
	}

	/**
	 * property's icon
	 * @return
	 */
	public String getIcon() {
		return icon;
	}

	public boolean isQuietUpdate() {
		return quietUpdate;
	}
	
	public boolean isRequired() {
		return required;
	}
	
	/**
	 * プレビュー可能ならtrue
	 * @return
	 */
	public boolean supportsPreview() {
		return supportPreview;
	}
	
	/**
	 * 自動値設定可能ならtrue
	 * @return
	 */
	public boolean isDynamicDefault() {
		return dynamicDefault;
	}
	
	/**
	 * 保存しない場合はtrue
	 * @return
	 */
	public boolean isNoSave() {
		return noSave;
	}
	
	/**
	 * obsoleteの場合はtrue
	 * @return
	 */
	public boolean isObsolete() {
		return obsolete;
	}

	/**
	 * true if ValueMap.registerAllKeys leaves this key out
	 */
	public boolean isNoRegister() {
		return noRegister;
	}

	/**
	 * Decides whether the key is enabled in a value map instead of the key links; null if the
	 * links decide.
	 */
	public Function<ValueMap, Boolean> getEnabledFunction() {
		return enabledFunction;
	}

	/**
	 * Gives the value used when the operation is previewed; null keeps the value.
	 */
	public PreviewFunction<V> getPreviewFunction() {
		return previewFunction;
	}

	/**
	 * Title of the key that depends on other keys' values (e.g. a table column's title); null if
	 * fixed.
	 */
	public TitleLink getTitleLink() {
		return titleLink;
	}

	/**
	 * true if search can find text in this key's values. Keys that can are searched with
	 * {@link #search} and replaced with {@link #replace}.
	 */
	public boolean isSearchable() {
		return false;
	}

	/**
	 * Adds the hits of the search in value to results.
	 */
	public void search(List<SearchResult> results, SearchContext context, Object value, ValueMap valueMap) {
	}

	/**
	 * Replaces the hit result in value (held by valueMap) and moves the other hits of results
	 * that it shifts.
	 * 
	 * @return true if replaced
	 */
	public boolean replace(SearchContext context, String replacement, SearchResult result, List<SearchResult> results,
			Object value, ValueMap valueMap) {
		return false;
	}

	/**
	 * Checks a hit again after value was changed (by a replace in another key). Keys that can't
	 * tell give false, so the hit is dropped.
	 * 
	 * @return true if the hit still stands in value
	 */
	public boolean validateSearchResult(SearchContext context, SearchResult result, Object value) {
		return false;
	}
	
	/**
	 * XML エンコード可能なら true. 
	 * @return　true：可能　false：不可能
	 */
	public boolean supportXmlEncoding() {
		return true;
	}
	
	public Class<?> getBaseClass() {
		return null;
	}
	
	public void localize(Map<String, String> m) {
		// The current title is the lookup key. A missing entry keeps the title unchanged.
		this.title = valueOrDefault(m, this.title);
	}
	
	public void localizationValues(List<String> l) {
		l.add(this.title);
	}
	
	protected static String valueOrDefault(Map<String, String> m, String key) {
		String value = m.get(key);
		return value == null ? key : value;
	}
	
	public String toString() {
		return getId();
	}

	/**
	 * Equality and hashing use only the id, so id must be non-null and must not change while the
	 * key is held in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		return id.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		// A Key equals a String with the same id, but String.equals never returns true for a Key,
		// so the relation is not symmetric. Mixing Keys and Strings in one collection gives
		// results that depend on the argument order.
		if (obj instanceof Key) {
			return this.id.equals(((Key<?>)obj).getId());
		} else if (obj instanceof String) {
			return this.id.equals((String)obj);
		} else {
			return false;
		}
	}
	
	/**
	 * Self-typed builder: each setter returns self() so that chained calls keep the subclass type.
	 */
	public static abstract class Builder<V, T extends Builder<V, T>> {
		
		private String      id;
		private String      title;
		private Object      defaultValue;
		private String      subTitle;
		private boolean     hidden = false;
		private boolean     editable = true;
		private List<KeyLink>  links;
		private int         height = -1;
		private int         minWidth = -1;
		private int         width = -1;
		private boolean     frequentUpdate;
		private boolean     fillDefaultOnFocus;
		private String      labelPosition;
		private boolean     growY;
		private boolean     growX;
		private String      icon;
		private boolean     quietUpdate;
		private boolean     required = false;	
		private boolean     supportPreview;
		private boolean     dynamicDefault;
		private AutoValueLink autoValueLink;
		private boolean     noSave;
		private boolean     obsolete;
		private boolean     noRegister;
		private Function<ValueMap, Boolean> enabledFunction;
		private PreviewFunction<?> previewFunction;
		private TitleLink   titleLink;
		
		public Builder(String id, String title) {
			this.id    = id;
			this.title = title;
		}
		
		protected abstract T self();

		public abstract Key<V> build();
		
		/**
		 * プロパティのタイトルを設定する。
		 * 
		 * @param title プロパティのタイトル
		 * @return インスタンスを生成可能なビルダ（セルフ）
		 */
		public T setTitle(String title) {
			this.title = title;
			return self();
		}
		
		public T setDefaultValue(Object defaultValue) {
			this.defaultValue = defaultValue;
			return self();
		}
		
		public Object getDefaultValue() {
			return this.defaultValue;
		}
		
		/**
		 * true only when a non-null default has been set.
		 */
		protected boolean isDefaultValue() {
			return defaultValue != null;
		}

		/**
		 * サブタイトル（TableViewer のカラムブタイトル）を設定する。
		 * 
		 * @param subTitle サブタイトル
		 * @return インスタンスを生成可能なビルダ（セルフ）
		 */
		public T setSubTitle(String subTitle) {
			this.subTitle = subTitle;
			return self();
		}
		
		/**
		 * 非表示かを設定する。デフォルトは<code>false</code>
		 * 
		 * @param hidden 非表示にするなら<code>true</code>
		 * @return インスタンスを生成可能なビルダ（セルフ）
		 */
		public T setHidden(boolean hidden) {
			this.hidden = hidden;
			return self();
		}

		/**
		 * ウィジェットの編集可否を設定する。デフォルトは<code>true</code>（編集可）
		 * 
		 * @param editable 編集可能とするなら<code>true</code>
		 * @return インスタンスを生成可能なビルダ（セルフ）
		 */
		public final T setEditable(boolean editable) {
			this.editable = editable;
			return self();
		}
		
		/**
		 * 可視リンクを設定する。
		 * これを設定すると、{@code keyValueName} が取る値のいずれかの時にこの {@code key} は表示される。
		 * @param keyValueName 連動元の {@code Key}
		 * @param values 表示対象となる {@code keyValueName} の値
		 * @return インスタンスを生成可能なビルダ（セルフ）
		 */
		public T addVisibleKeyLink(Key keyValueName, String... values) {
			return setKeyLink(keyValueName, KeyLink.VISIBLE_ON, values);
		}
		
		public T addVisibleKeyLink(Key keyValueName, boolean flag) {
			return setKeyLink(keyValueName, KeyLink.VISIBLE_ON, flag);
		}

		/**
		 * The key is hidden while {@code keyValueName} takes one of the values.
		 */
		public T addInvisibleKeyLink(Key keyValueName, String... values) {
			return setKeyLink(keyValueName, KeyLink.VISIBLE_OFF, values);
		}

		public T addInvisibleKeyLink(Key keyValueName, boolean flag) {
			return setKeyLink(keyValueName, KeyLink.VISIBLE_OFF, flag);
		}

		/**
		 * The key is editable only while {@code keyValueName} has the value flag.
		 */
		public T addEnabledKeyLink(Key keyValueName, boolean flag) {
			return setKeyLink(keyValueName, KeyLink.ENABLED_ON, flag);
		}

		/**
		 * The key is editable only while {@code keyValueName} takes one of the values.
		 */
		public T addEnabledKeyLink(Key keyValueName, String... values) {
			return setKeyLink(keyValueName, KeyLink.ENABLED_ON, values);
		}

		public T addKeyLink(KeyLink link) {
			return setKeyLink(link);
		}

		public T addKeyLinks(List<KeyLink> links) {
			for (KeyLink link : links) {
				setKeyLink(link);
			}
			return self();
		}
		
		public T setKeyLink(Key keyValueName, String type, String... values) {
			return setKeyLink(keyValueName.getId(), type, values);
		}
		
		public T setKeyLink(Key keyValueName, String type, boolean flag) {
			return setKeyLink(keyValueName.getId(), type, flag);
		}


		public T setKeyLink(String keyValueName, String type, String... values) {
			return setKeyLink(new KeyLink(type, new StrKeyTest(keyValueName, true, values)));
		}
		
		public T setKeyLink(String keyValueName, String type, boolean flag) {
			return setKeyLink(new KeyLink(type, new BoolKeyTest(keyValueName, true, flag)));
		}

		/**
		 * Links are appended in order and never replaced; calling this twice keeps both links.
		 */
		public T setKeyLink(KeyLink link) {
			if (this.links == null) {
				this.links = new ArrayList<KeyLink>();
			}
			this.links.add(link);
			return self();
		}

		/**
		 * Set GUI height
		 * @param height
		 * @return インスタンスを生成可能なビルダ（セルフ）
		 */
		public T setHeight(int height) {
			this.height = height;
			return self();
		}
		
		/**
		 * Set GUI min width
		 * @param minWidth
		 * @return インスタンスを生成可能なビルダ（セルフ）
		 */
		public T setMinWidth(int minWidth) {
			this.minWidth = minWidth;
			return self();
		}
		
		public T setWidth(int width) {
			this.width = width;
			return self();
		}

		
		/**
		 * 高頻度（Modify イベント毎）に更新を行う場合は<code>true</code>
		 * @param frequentUpdate
		 * @return インスタンスを生成可能なビルダ（セルフ）
		 */
		public T setFrequentUpdate(boolean frequentUpdate) {
			this.frequentUpdate = frequentUpdate;
			return self();
		}

		/**
		 * フォーカス（全選択状態）されたときに、デフォルト値を挿入する場合は<code>true</code>
		 * @param fillDefaultOnFocus
		 * @return インスタンスを生成可能なビルダ（セルフ）
		 */
		public T setFillDefaultOnFocus(boolean fillDefaultOnFocus) {
			this.fillDefaultOnFocus = fillDefaultOnFocus;
			return self();
		}
		
		/**
		 * label's location
		 * @return
		 */
		public T setLabelPosition(String labelPosition) {
			this.labelPosition = labelPosition;
			return self();
		}

		/**
		 * Shows the key without a label.
		 */
		public T noLabel() {
			return setLabelPosition(LabelPosition.NONE);
		}


		/**
		 * height margin
		 * @return
		 */
		public T setGrowY(boolean growY) {
			this.growY = growY;
			return self();
		}

		/**
		 * width margin
		 * @return
		 */
		public T setGrowX(boolean growX) {
			this.growX = growX;
			return self();
		}

		/**
		 * property's icon
		 * @return
		 */
		public T setIcon(String icon) {
			this.icon = icon;
			return self();
		}
		
		public T setQuietUpdate(boolean quietUpdate) {
			this.quietUpdate = quietUpdate;
			return self();
		}

		/**
		 * 入力必須ならtrue
		 * @param b
		 * @return
		 */
		public T setRequired(boolean b) {
			this.required = b;
			return self();
		}
		
		/**
		 * プレビュー可能か否かを設定
		 * @param b
		 * @return
		 */
		public T setSupportPreview(boolean b) {
			this.supportPreview = b;
			return self();
		}

		/**
		 * 自動設定可能な場合はtrue
		 * @param b
		 * @return
		 */
		public T setDynamicDefault(boolean b) {
			this.dynamicDefault = b;
			return self();
		}
		
		public T setAutoValueLink(AutoValueLink l) {
			this.autoValueLink = l;
			return self();
		}
		
		public T setAutoValueLink(Key... sl) {
			return setAutoValueLink(false, sl);
		}
		
		/**
		 * Unlike the Key overload, this always sets parent to false.
		 */
		public T setAutoValueLink(String... id) {
			this.autoValueLink = new AutoValueLink(false, id);
			return self();
		}
		
		public T setAutoValueLink(boolean parent, Key... sl) {
			this.autoValueLink = new AutoValueLink(parent, sl);
			return self();
		}
		
		/**
		 * 保存不要ならtrue
		 */
		public T setNoSave(boolean b) {
			this.noSave = b;
			return self();
		}
		
		/**
		 * obsoleteの場合
		 */
		public T setObsolete(boolean b) {
			this.obsolete = b;
			return self();
		}

		/**
		 * true keeps the key out of ValueMap.registerAllKeys
		 */
		public T setNoRegister(boolean b) {
			this.noRegister = b;
			return self();
		}

		public T setEnabledFunction(Function<ValueMap, Boolean> f) {
			this.enabledFunction = f;
			return self();
		}

		public T setPreviewFunction(PreviewFunction<?> f) {
			this.previewFunction = f;
			return self();
		}

		public T setTitleLink(TitleLink titleLink) {
			this.titleLink = titleLink;
			return self();
		}
		
	}


	/**
	 * Subclasses override this to treat values such as empty strings as missing for the required
	 * check.
	 */
	public boolean isValueEmpty(V value) {
		return false;
	}

	@Override
	public void validate(Key key, Object item, ValidationContext context) {
		@SuppressWarnings("unchecked")
		V value = (V)item;
		validate(value, context);
	}

	/**
	 * Adds the errors of value to the context; subclasses add their own checks to the required
	 * check.
	 */
	protected void validate(V value, ValidationContext context) {
		ValueError error = validate(value);
		if (error != null) {
			context.addError(this, error);
		}
	}
	
	public ValueError validate(V value) {
		// Only required keys fail, on null or on a value the subclass reports as empty. A key that
		// is not required accepts anything.
		if (isRequired() && (value == null || isValueEmpty(value))) {
			return ValueErrors.required(this);
		} else {
			return null;
		}
	}
	
	/**
	 * Every link must agree for the key to be enabled. ON links need accept to be true and OFF
	 * links need it false; the first link that disagrees returns false. A link with any other type
	 * string is ignored.
	 */
	public boolean isEnabled(ValueMap values) {
		if (!isKeyLink()) {
			return true;
		}
		for (KeyLink link : getKeyLinks()) {
			boolean accept = link.accept(values);
			switch (link.getType()) {
			case KeyLink.ENABLED_ON:
			case KeyLink.VISIBLE_ON:
				if (!accept) {
					return false;
				}
				break;
			case KeyLink.VISIBLE_OFF:
			case KeyLink.ENABLED_OFF:
				if (accept) {
					return false;
				}
				break;
			}
		}
		return true;
	}
	
}

/*
 * Stores values under registered Key objects in insertion order, fills unset slots with key
 * defaults on read, and fires ValueChangeEvents on non-quiet writes. Keys are registered first,
 * either by registerKeys or by reflection through registerAllKeys. A non-quiet putValue then
 * validates, dispatches the event, recomputes auto values for linked keys, and notifies
 * ChangeEventSupport handlers. Nested MutableValue values get a per-key handler and this map as
 * their parent, so their changes re-enter dispatchEvent, and ids in lookUpKeys resolve up the
 * parent chain. XML and YAML loads write quietly, then switch off auto links whose loaded value
 * differs from the auto value; lock() makes registration, puts and loads throw.
 */
package com.cysalix.rflow.core.common.keyvalue;

import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.common.xml.XmlContext;
import com.cysalix.rflow.core.common.xml.XmlElement;
import com.cysalix.rflow.core.common.xml.XmlUtility;
import com.cysalix.rflow.core.util.YamlEx;
import com.cysalix.rflow.core.util.Yamlable;
import com.cysalix.rflow.ui.common.event.ChangeEvent;
import com.cysalix.rflow.ui.common.event.ChangeEventHandler;
import com.cysalix.rflow.ui.common.event.ChangeEventSupport;
import com.cysalix.rflow.ui.common.event.EventSupport;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 値(Value)の集合体(Map)です。 値にはキー(Key)が必要で、 整数(Integer)・文字列(String)・論理値(Boolean)などの基本型やそれらの配列が格納可能です。
 * 
 */
public class ValueMap extends EventSupport<ValueChangeEvent, ValueChangeEventHandler>
		implements XmlElement, MutableValue, Yamlable {
	private final static Logger LOGGER = Logger.getLogger(ValueMap.class.getName());

	/**
	 * Maps registered keys to stored values; a null value means unset, and getValue replaces it
	 * with the key default. Insertion order drives iteration for keys(), XML, YAML and widgets.
	 */
	private LinkedHashMap<Key<?>, Object> map = new LinkedHashMap<>();
	private ChangeEventSupport changeEventSupport;
	/**
	 * Holds one handler per key, reused across puts, so that replacing a MutableValue removes
	 * exactly the handler that was added to it.
	 */
	private Map<Key<?>, ChangeEventHandler> changeEventHandlers;

	/**
	 * Set by lock() and never cleared here; once true, registration, puts and loads throw
	 * UnsupportedOperationException and getValue stops storing defaults.
	 */
	private boolean lock;
	private ValidationContext validationContext;

	/**
	 * Keys with an AutoValueLink, in registration order; dispatchEvent and registerKeys walk this
	 * to refresh auto values.
	 */
	private Deque<Key<?>> linkedKeys;

	/**
	 * デフォルト値を動的に決定するキーの一覧です。
	 */
	private Deque<Key<?>> dynamicDefaultKeys;
	
	/**
	 * 親となるインスタンスです。<br>
	 * nullの場合は親はなし。
	 * キーのルックアップで親をたどる時に使う
	 */
	private Object valueParent;

	/**
	 * 親のValueMapをたどって参照するキーのIDです。 子から親の値にアクセスしたい(getValueしたい)時に使用します。
	 */
	private Set<String> lookUpKeys;

	/**
	 * trueの場合、validateを実行されません。
	 */
	private boolean stopValidation;

	/**
	 * 未知のキーを保持します。
	 */
	protected Map<?, ?> unknownYamlEntries;

	public ValueMap() {
	}

	/**
	 * Values arrive through quiet puts, which add any key not yet in this map, so the copy ends up
	 * holding the source's keys; initValueMap runs afterwards.
	 */
	protected ValueMap(ValueMap values) {
		if (values != null)
			copyValues(values);
		initValueMap();
	}

	/**
	 * Hook that is empty here; it runs after the copy constructor and at the end of XML and YAML
	 * loads.
	 */
	public void initValueMap() {
	}

	/**
	 * Each value is copied through its key's copyValue and written quietly, so no validation or
	 * events fire; null stays null. Lookup ids and linked keys are copied into new collections,
	 * while dynamicDefaultKeys, the lock and the parent are not copied.
	 */
	public void copyValues(ValueMap values) {
		for (Map.Entry<Key<?>, Object> e : values.map.entrySet()) {
			@SuppressWarnings("rawtypes")
			Key key = e.getKey();
			Object value = e.getValue();
			putValue(key, (value == null ? null : key.copyValue(value)), true);
		}
		if (values.lookUpKeys != null)
			lookUpKeys = new HashSet<String>(values.lookUpKeys);
		if (values.linkedKeys != null)
			linkedKeys = new ArrayDeque<Key<?>>(values.linkedKeys);
	}

	public void lock() {
		lock = true;
	}

	private void checkLock() {
		if (lock)
			throw new UnsupportedOperationException("this object is locked.");
	}

	/**
	 * Ids listed in lookUpKeys are resolved through the parent chain; all other ids are searched
	 * only in this map, and null comes back when nothing matches.
	 */
	public Key<?> getKey(String id) {
		if (lookUpKeys != null && lookUpKeys.contains(id))
			return this.getKeyLookup(id);
		return getKeyInternal(id);
	}

	/**
	 * Linear scan over the registered keys that returns the first key whose id matches.
	 */
	private Key<?> getKeyInternal(String id) {
		for (Key<?> k : keySet()) {
			if (k.getId().equals(id))
				return k;
		}
		return null;
	}

	/**
	 * 与えられたIDに対応するキーを返します。存在しない場合は null を返します。
	 * このValueMapのキーから見つけられなかった場合、valueParentで親のValueMapをたどり探します。
	 * 
	 * @param id キーのID
	 * @return キーのインスタンス、見つからない場合は null
	 */
	protected Key<?> getKeyLookup(String id) {
		// Starts at this map and follows getValueParent while each object is a MutableValue;
		// MutableValues that are not ValueMaps are passed over without being searched, and the
		// walk stops at a null or non-MutableValue parent.
		for (Object p = this; p instanceof MutableValue; p = ((MutableValue) p).getValueParent()) {
			if (p instanceof ValueMap) {
				Key<?> key = ((ValueMap) p).getKeyInternal(id);
				if (key != null)
					return key;
			}
		}
		return null;
	}

	protected void registerAllKeys() {
		registerAllKeys(getClass());
	}

	/**
	 * このValueMapのサブクラスで定義されたKeyをすべて登録するためのヘルパーメソッドです。
	 * コンストラクタでこのメソッドを実行すると、 このValueMapのすべてのフィールドを見て、データの型が{@link Key}であるフィールドをすべて
	 * {@link #registerKeys} により登録されます。
	 *
	 * <p>
	 * このメソッドに頼らない場合は、{@link #registerKeys}を使ってください。
	 * 
	 * @param clazz register対象のclass
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void registerAllKeys(Class<?> clazz) {
		// Only fields declared on clazz itself are scanned, not those of its superclasses. Static
		// fields are read with a null receiver, read failures are logged and dropped, and keys
		// marked isNoRegister are skipped.
		registerKeys(Arrays.stream(clazz.getDeclaredFields())
				.filter(f -> Key.class.isAssignableFrom(f.getType())).map(f -> {
					try {
						f.setAccessible(true);
						// staticのフィールドの場合はインスタンスを指定しない
						return (Key) f.get(Modifier.isStatic(f.getModifiers()) ? null : this);
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Failed to register key:" + f.getName(), e);
						return null;
					}
				}).filter(k -> k != null && !k.isNoRegister()).toArray(Key[]::new));
	}

	protected void registerKeys(Key<?>... keys) {
		registerKeys(false, keys);
	}

	/**
	 * 指定されたキーを登録します。
	 * 
	 * <p>
	 * キーが重複して登録された場合、警告を出して無視されます。<br>
	 * 但し、replaceExistingがtrueの場合、重複したキーも再登録され、値がリセットされます。
	 * 
	 * @param replaceExisting キーの重複が発生した場合にも再登録するには true
	 * @param keys            登録するキー
	 */
	@SuppressWarnings("rawtypes")
	protected void registerKeys(boolean replaceExisting, Key<?>... keys) {
		checkLock();
		for (Key key : keys) {
			if (key != null) {
				// Without replaceExisting, a key already present is skipped with a warning, so its
				// stored value survives.
				if (replaceExisting == false && map.containsKey(key)) {
					LOGGER.warning("Tried to register duplicate key. " + "class:" + this.getClass() + " key:"
							+ key.getId());
					continue;
				}

				// Registering stores null, so re-registering with replaceExisting resets the slot,
				// and the next getValue returns the default.
				map.put(key, null);

				// The link's BoolKey switch is registered as well, but only when absent, so an
				// existing switch keeps its value.
				if (key.getAutoValueLink() != null) {
					BoolKey k = key.getAutoValueLinkKey();
					if (!map.containsKey(k))
						map.put(k, null);
					if (linkedKeys == null)
						linkedKeys = new ArrayDeque<Key<?>>();
					linkedKeys.addLast(key);
				}
				if (key.isDynamicDefault()) {
					if (dynamicDefaultKeys == null)
						dynamicDefaultKeys = new ArrayDeque<Key<?>>();
					dynamicDefaultKeys.addLast(key);
				}
			}
		}
		// Runs over every linked key, not only the ones just registered; each key whose switch
		// reads true gets its auto value written quietly.
		if (linkedKeys != null) {
			for (Key<?> k : linkedKeys) {
				if (getValue(k.getAutoValueLink().getSaveKey(k)))
					putAutoValueQuietly(k);
			}
		}
	}

	/**
	 * 登録されたキーの一覧を返します
	 */
	public Key<?>[] keys() {
		// Returns a snapshot array; changing it does not affect the map.
		return map.keySet().toArray(new Key[map.size()]);
	}

	public Iterator<Key<?>> keyIterator() {
		return map.keySet().iterator();
	}

	protected Set<Key<?>> keySet() {
		return map.keySet();
	}

	protected Set<Map.Entry<Key<?>, Object>> entrySet() {
		return map.entrySet();
	}

	/**
	 * 指定されたIDに結び付いた値を返します。
	 * 
	 * 決まった型にキャストして使用したい場合は、getKeyで Keyオブジェクトを取得するか、Keyの定数から直接取得してください。
	 * 
	 * @param id キーのID
	 * @return キーに結び付いた値
	 */
	public Object getValue(String id) {
		// Resolves the id through getKey, so ids in lookUpKeys read from the parent chain.
		return getValue(getKey(id));
	}

	/**
	 * 指定されたIDに結び付いた値の文字列表現を返します。 値がnullの場合はnullを返します。
	 * 
	 * @param id キーのID
	 * @return キーに結び付いた値の文字列表現
	 */
	public String getStrValue(String id) {
		Object val = getValue(id);
		if (val == null)
			return null;
		return val.toString();
	}

	/**
	 * キーに結び付いた値を返します。
	 * 
	 * null が格納されている場合は、そのキーのデフォルト値を返します。
	 * 
	 * @param key 取得したい値の key
	 * @return キーに結び付いた値
	 */
	public <V> V getValue(Key<V> key) {

		// For a lookup id the value comes from the nearest ValueMap in the chain that has the id,
		// which can be this map itself, and the local slot is ignored.
		if (lookUpKeys != null && lookUpKeys.contains(key.getId()))
			return (V) getValueLookUp(key.getId());
		@SuppressWarnings("unchecked")
		V v = (V) map.get(key);

		// A null slot is filled quietly with the key's default, so a plain read writes to the map
		// without events; on a locked map the default is returned without being stored.
		if (v == null) {
			v = key.getDefaultValue();
			if (!lock)
				putValueQuietly(key, v);
			return v;
		}
		return v;
	}

	/**
	 * 指定したキーが有効な場合のみ Value を返します そうでない場合はデフォルト値を返します
	 * 
	 * @param key キー
	 * @param def デフォルト値
	 */
	public <V> V getValue(Key<V> key, V def) {
		// A disabled key returns def without reading or filling the slot.
		return isEnabled(key) ? getValue(key) : def;
	}

	/**
	 * このValueMapから親のValueMapをたどって指定されたIDに結び付いた値を返します。
	 *
	 * @param id キーのID
	 * @see #getKeyLookup
	 */
	public Object getValueLookUp(String id) {
		// Same walk as getKeyLookup, but the value is read with the owning map's getValue, so that
		// map's default filling applies; null when no ValueMap in the chain has the id.
		for (Object p = this; p instanceof MutableValue; p = ((MutableValue) p).getValueParent()) {
			if (p instanceof ValueMap) {
				Key<?> k = ((ValueMap) p).getKeyInternal(id);
				if (k != null)
					return ((ValueMap) p).getValue(k);
			}
		}
		return null;
	}

	/**
	 * Reads the raw slot, so no default is stored; both an unset slot and a value equal to the
	 * default count as default.
	 */
	public boolean isDefault(Key<?> key) {
		Object value = map.get(key);
		return value == null || Objects.equals(value, key.getDefaultValue());
	}

	/**
	 * デフォルト値を動的に決定するキーで、値が未設定またはデフォルト値と等しい場合は動的なデフォルト値を返します。
	 */
	public <V> V getValueOrDefault(Key<V> key) {
		// Keys without a dynamic default behave exactly like getValue.
		if (!key.isDynamicDefault())
			return getValue(key);

		@SuppressWarnings("unchecked")
		V v = (V) map.get(key);

		// An unset value or one equal to the static default yields getDynamicDefaultValue, which
		// is the static default here unless a subclass overrides it; nothing is stored.
		if (v == null || Objects.equals(v, key.getDefaultValue())) {
			return (V) getDynamicDefaultValue(key);
		} else {
			return v;
		}
	}

	public Object getDynamicDefaultValue(Key<?> key) {
		return key.getDefaultValue();
	}

	/**
	 * キーの自動値を返します。自動値がない場合は null を返します。
	 * 
	 * @see AutoValueLink
	 */
	public Object getAutoValue(Key<?> key) {
		// Returns null here, so putAutoValue and putAutoValueQuietly write nothing unless a
		// subclass overrides this.
		return null;
	}

	/**
	 * テーブルの行に応じた動的デフォルト値を返します。 デフォルトでは null を返します。
	 */
	public Object getDynamicDefaultValue(KeysTableModel table, int row, Key<?> key) {
		return null;
	}

	/**
	 * 自動値があれば書き込みます。
	 * 
	 * @see AutoValueLink
	 */
	public void putAutoValue(Key<?> key) {
		// A null auto value means no write, so an auto value can never clear a slot.
		Object v = getAutoValue(key);
		if (v != null) {
			putValue(key, v);
		}
	}

	/**
	 * validationやイベント処理をせずにauto値を書き込みます。
	 */
	public void putAutoValueQuietly(Key<?> key) {
		Object v = getAutoValue(key);
		if (v != null) {
			putValue(key, v, true);
		}
	}

	/**
	 * キーに結び付いた値を格納します。
	 * 
	 * <p>
	 * 値はキーに定義された型と一致しなくてはなりません。 <br>
	 * すでにマップに値が存在した場合、存在した値を返します。しなかった場合は nullを返します。
	 * 
	 * @param key   値を格納するキー
	 * @param value 値
	 * @return 存在した値、存在しなかった場合は null
	 */
	public <V> V putValue(Key<V> key, Object value) {
		// Non-quiet form: when the value differs from the previous one, it validates (if enabled)
		// and dispatches a ValueChangeEvent.
		return putValue(key, value, false);
	}

	/**
	 * validationやイベント処理をせずに値を書き込みます。
	 */
	public <V> V putValueQuietly(Key<V> key, Object value) {
		return putValue(key, value, true);
	}

	@SuppressWarnings("unchecked")
	public <V> V putValue(Key<V> key, Object value, boolean quiet) {
		// The lock check comes first, so a locked map throws before anything is stored.
		checkLock();
		// A null key is rejected, but a null value is allowed and marks the slot unset.
		if (key == null)
			throw new IllegalArgumentException();

		// The old value comes back from the same put, so storing and detecting a change take one
		// map lookup; the same instance returns here with no validation, event or handler rewiring.
		Object before = map.put(key, value);

		// Only the identical instance returns early; an equal but distinct value skips validation
		// and events but is still rewired below when it is a MutableValue.
		if (value == before)
			return (V) before;

		// Compares with equals, so putting a distinct Integer 5 over a stored Integer 5 neither
		// validates nor fires; quiet writes skip both steps.
		if (!quiet && !Objects.equals(value, before)) {
			/**
			 * stopValidationは一時的にvalidationを無効にしたい場合に。
			 */
			if (isValidationEnabled() && !stopValidation) {
				// Validates the changed key, then every dynamic-default key as well.
				getValidationContext().validate(this, key);
				if (dynamicDefaultKeys != null) {
					for (Key<?> k : dynamicDefaultKeys) {
						getValidationContext().validate(this, k);
					}
				}
			}
			// The event carries the key and the previous value.
			dispatchEvent(new ValueChangeEvent(key, before, this));
		}

		// A new MutableValue gets this key's shared handler and this map as its parent, so its own
		// changes are reported through dispatchEvent and its lookups can reach this map.
		if (value instanceof MutableValue) {
			if (changeEventHandlers == null)
				changeEventHandlers = new HashMap<Key<?>, ChangeEventHandler>();
			ChangeEventHandler handler = changeEventHandlers.get(key);

			if (handler == null) {
				handler = new MutableValueChangeEventHandler(key);
				changeEventHandlers.put(key, handler);
			}

			((MutableValue) value).addChangeEventHandler(handler);
			((MutableValue) value).setValueParent(this);
		}

		// The replaced MutableValue is detached after the new one is attached: its handler is
		// removed and its parent cleared.
		if (before instanceof MutableValue) {
			if (changeEventHandlers != null) {
				ChangeEventHandler handler = changeEventHandlers.get(key);
				if (handler != null)
					((MutableValue) before).removeChangeEventHandler(handler);
			}
			((MutableValue) before).setValueParent(null);
		}
		return (V) before;
	}

	/**
	 * 指定したValueMapの値をこのValueMapにコピーします。
	 * 
	 * @param map 値のコピー元 ValueMap
	 */
	public void putValues(ValueMap map) {
		// Writes non-quietly, so events fire. Reading through map.getValue also fills defaults
		// into the source, and keys not registered here are added.
		for (Key<?> k : map.keySet()) {
			putValue(k, map.getValue(k));
		}
	}

	/**
	 * 指定したキーの値がセットされているかを返します。 デフォルト値を回帰させたい場合は使用してはいけません。
	 * 
	 * @param key キー
	 * @return nullでない場合 true
	 */
	public boolean contains(Key<?> key) {
		// Checks the raw slot only; a slot that an earlier getValue filled with a non-null default
		// also counts as set.
		return map.get(key) != null;
	}

	/**
	 * 有効なキーがすべてデフォルト設定の場合 trueを返します
	 */
	public boolean isEmpty() {
		// Disabled keys are ignored, so a map whose differing values all sit on disabled keys is
		// still empty.
		for (Key<?> k : keySet()) {
			// getValue fills null slots with defaults, so this check can modify an unlocked map.
			if (isEnabled(k) && !Objects.equals(getValue(k), k.getDefaultValue()))
				return false;
		}
		return true;
	}

	/**
	 * キーの値がnullまたは空文字列の場合にtrueを返します。
	 * 
	 * @param key キー
	 */
	public boolean isStringEmpty(Key<?> key) {
		// Reads through getValue, so an unset slot is judged by the key's default.
		Object value = getValue(key);
		if (value == null)
			return true;
		else
			return value.toString().isEmpty();
	}

	/**
	 * enabledFunctionの結果を返す。enabledFunctionが無ければkeyLinkを評価した結果を返す。
	 */
	public boolean isEnabled(Key<?> key) {
		// An enabled function, when present, decides alone, and key links are not consulted.
		Function<ValueMap, Boolean> ef = key.getEnabledFunction();
		if (ef != null)
			return ef.apply(this);

		if (!key.isKeyLink())
			return true;
		// Every link must pass: ON types need accept to be true and OFF types need false, and
		// other types are ignored. A VISIBLE_ON link whose accept returns false disables the key.
		for (KeyLink link : key.getKeyLinks()) {
			boolean value = link.accept(this);
			switch (link.getType()) {
			case "VISIBLE_ON":
			case "EDITABLE_ON":
				if (!value)
					return false;
				break;
			case "VISIBLE_OFF":
			case "EDITABLE_OFF":
				if (value)
					return false;
				break;
			}
		}
		return true;
	}

	public boolean isSearchable(Key<?> key) {
		return key.isSearchable() && !key.isHidden() && isEnabled(key);
	}

	/**
	 * Once added, getKey and getValue for this id resolve through the parent chain instead of this
	 * map alone.
	 */
	public void addLookUpKey(String keyId) {
		if (lookUpKeys == null)
			lookUpKeys = new HashSet<>(1);
		lookUpKeys.add(keyId);
	}

	public void removeLookUpKey(String keyId) {
		if (lookUpKeys != null)
			lookUpKeys.remove(keyId);
	}

	/**
	 * キーに対応する UI を構築します。
	 * 
	 * @return キーの UI の Node
	 */
	public WidgetNode getWidgetNode(ViewOptions view) {
		// Builds one KeyWidgetNode per registered key, in order; the view argument is not used
		// here.
		PanelWidgetNode n = new PanelWidgetNode();
		for (Key<?> k : map.keySet()) {
			n.add(new KeyWidgetNode(k));
		}
		return n;
	}

	/**
	 * 指定したキーの値と与えられた値が等しい場合にtrueを返します。
	 * 
	 * @param key   キー
	 * @param value 値
	 */
	public <V> boolean equals(Key<V> key, V value) {
		// Compares the stored or default value from getValue with value by calling equals on the
		// stored side.
		return getValue(key).equals(value);
	}

	public String getSubtitle(Key<?> key) {
		return key.getSubTitle();
	}

	@Override
	public void storeToElement(XmlContext context, Document document, Element element) {
		// Writes one v element per savable, XML-capable key with a non-null value; because
		// getValue is used, defaults are written too. The key attribute is left off for an empty
		// id.
		for (Key<?> k : keySet()) {
			if (k.isNoSave() || !k.supportXmlEncoding())
				continue;
			Object value = getValue(k);
			if (value == null)
				continue;

			Element e = document.createElement("v");
			if (!k.getId().isEmpty())
				e.setAttribute("key", k.getId());
			k.valueToElement(document, e, value);
			element.appendChild(e);
		}
	}

	/**
	 * この設定から指定された設定を抜き取り、要素に追加します。
	 * 
	 * @param document ドキュメント
	 * @param element  追加先の要素
	 * @param ks       抜き取るキー
	 * @return 追加先の要素
	 */
	public Element getElement(Document document, Element element, Key<?>[] ks) {
		// Unlike storeToElement, the noSave and supportXmlEncoding flags are not checked for the
		// listed keys.
		for (Key<?> k : ks) {
			Object value = getValue(k);
			if (value == null)
				continue;
			Element e = document.createElement("v");
			if (!k.getId().isEmpty())
				e.setAttribute("key", k.getId());
			k.valueToElement(document, e, value);
			element.appendChild(e);
		}
		return element;
	}

	/**
	 * 自動値リンクが有効なキーの保存値が自動値と異なる場合、自動値リンクを無効にします。
	 */
	private void checkSavedValues() {
		// For auto-linked keys whose switch is on, with both the key and the switch savable, a
		// loaded value that differs from the auto value turns the switch off quietly;
		// dispatchEvent then skips that key, so later changes do not overwrite the loaded value.
		for (Key<?> k : keySet()) {
			if (k.isAutoValueLink() && getValue(k.getAutoValueLinkKey()) && !k.isNoSave()
					&& !k.getAutoValueLinkKey().isNoSave()) {
				if (!Objects.equals(getValue(k), getAutoValue(k)))
					putValueQuietly(k.getAutoValueLinkKey(), false);
			}
		}
	}

	@Override
	public void loadElement(Element element, XmlContext context) {
		checkLock();
		// Each key loads separately; a failure is logged and the remaining keys still load. The
		// saved-value check runs once all values are in, and initValueMap runs after it.
		for (Key<?> k : keySet()) {
			try {
				loadElement(element, k);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
			}
		}
		checkSavedValues();
		initValueMap();
	}

	/**
	 * 指定したXML要素からキーの値を復元します。
	 * 
	 * @param element 要素
	 * @param keys    復元するキー
	 */
	public void loadElement(Element element, Key<?>[] keys) {
		// Unlike the full load, a failure here propagates, and neither checkSavedValues nor
		// initValueMap runs.
		checkLock();
		for (Key<?> k : keys)
			loadElement(element, k);
	}

	/**
	 * 指定したXMLの要素からキーの値を復元します。
	 * 
	 * @param element 要素
	 * @param key     復元するキーの Key
	 */
	private void loadElement(Element element, Key<?> key) {
		// Takes the first v child whose key attribute equals the id. A DOM attribute that is
		// absent reads as an empty string, so a key with an empty id matches a v element without a
		// key attribute; with no match, the current value stays.
		for (Element e : XmlUtility.getChildren("v", element)) {
			String vkey = e.getAttribute("key");
			if (key.getId().equals(vkey)) {
				Object value = key.elementToValue(e);

				putValueQuietly(key, value);
				break;
			}
		}
	}

	/**
	 * The root element is filled first and then appended as the document element.
	 */
	public Document createDocument(String rootName) {
		Document doc = XmlUtility.createDocument();
		Element root = doc.createElement(rootName);
		storeToElement(new XmlContext(), doc, root);

		doc.appendChild(root);
		return doc;
	}

	public void storeToXml(File f, String rootName) throws IOException {
		XmlUtility.writeXml(f, createDocument(rootName));
	}

	/**
	 * 指定したXMLファイルからこの設定を復元します。
	 * 
	 * @param f ファイル
	 * @throws IOException ファイルの読み込みに失敗した場合
	 */
	public void loadFromXml(File f) throws IOException {
		Document doc = XmlUtility.readXml(f);
		loadElement(doc.getDocumentElement(), new XmlContext());
	}

	/**
	 * 未知のキーを保持する場合、trueにしてください。
	 * 
	 * @return true : 保持する
	 */
	protected boolean keepUnknownYamlEntries() {
		// Returns false here, so unknown YAML entries are discarded unless a subclass overrides
		// this.
		return false;
	}

	@Override
	public Map<Object, Object> toYamlValue(YamlEx context) {
		return toYamlValue(context, false);
	}

	/**
	 * With titleAsKey, titles replace ids both here and in nested values. Kept unknown entries are
	 * added last, so a matching name would replace a written value.
	 */
	public Map<Object, Object> toYamlValue(YamlEx context, boolean titleAsKey) {
		Map<Object, Object> m = new LinkedHashMap<>();
		for (Key<?> k : keySet()) {
			if (k.isNoSave())
				continue;
			Object value = getValue(k);
			if (value == null)
				continue;
			m.put(titleAsKey ? k.getTitle() : k.getId(), k.valueToYamlValue(context, value, titleAsKey));
		}
		if (keepUnknownYamlEntries() && unknownYamlEntries != null)
			m.putAll(unknownYamlEntries);
		return m;
	}

	/**
	 * Writes only the given keys, always by id, and never adds unknown entries.
	 */
	public Map<Object, Object> toYamlValue(YamlEx context, Collection<Key<?>> ks) {
		Map<Object, Object> m = new LinkedHashMap<>();
		for (Key<?> k : ks) {
			if (k.isNoSave())
				continue;
			Object value = getValue(k);
			if (value == null)
				continue;
			m.put(k.getId(), k.valueToYamlValue(context, value, false));
		}
		return m;
	}

	@Override
	public void loadYamlValue(YamlEx context, Object data) {
		checkLock();
		@SuppressWarnings("unchecked")
		Map<?, ?> m = YamlEx.typeCheck(Map.class, data);
		for (Key<?> k : keySet()) {
			try {
				loadYamlValue(context, m, k);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Failed to read a entry from a yaml file. key: " + k.getId(), e);
			}
		}

		// Removes the registered ids from the parsed input map itself and keeps the remainder, if
		// any, so toYamlValue can write it back.
		if (keepUnknownYamlEntries()) {
			for (Key<?> k : keySet())
				m.remove(k.getId());
			if (!m.isEmpty())
				unknownYamlEntries = m;
		}
		checkSavedValues();
		initValueMap();
	}

	private void loadYamlValue(YamlEx context, Map<?, ?> m, Key<?> k) throws Exception {
		@SuppressWarnings("unchecked")
		Object value = m.get(k.getId());
		if (value != null)
			putValueQuietly(k, k.yamlValueToValue(context, value));
	}

	public String getYamlSummary() {
		YamlEx y = new YamlEx();
		// Dumps by title rather than by id, trimmed, for display.
		Map<Object, Object> m = toYamlValue(y, true);
		StringWriter sw = new StringWriter();
		y.dump(m, sw);
		return sw.toString().trim();
	}

	public void storeToYaml(File yamlFile) throws IOException {
		YamlEx y = new YamlEx();
		y.dump(yamlFile, toYamlValue(y));
	}

	public void loadFromYaml(File yamlFile) throws IOException {
		YamlEx y = new YamlEx();
		loadYamlValue(y, y.load(yamlFile));
	}

	public ValueMap copy() {
		ValueMap vm;
		try {
			// newInstance needs an accessible no-arg constructor; values are then copied into
			// whatever keys that constructor registered, and keys it lacks are added by the quiet
			// puts.
			vm = getClass().newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Failed to copy : default constructor is required.");
		}
		vm.copyValues(this);
		return vm;
	}

	public void doAction(WidgetNode node, String actionName) {
	}

	public boolean isValidationEnabled() {
		// Returns false here, so putValue and nested changes validate only when a subclass returns
		// true.
		return false;
	}

	/**
	 * While set, puts skip validation but still dispatch events.
	 */
	public void setStopValidation(boolean stopValidation) {
		this.stopValidation = stopValidation;
	}

	public ValidationContext getValidationContext() {
		// Created lazily: the configure hook runs before init.
		if (validationContext == null) {
			validationContext = new ValidationContext();
			configureValidationContext(validationContext);
			validationContext.init(this);
		}
		return validationContext;
	}

	protected void configureValidationContext(ValidationContext c) {
	}

	public void validate(Key<?> key) {
		getValidationContext().validate(this, key);
	}

	protected void processValueChanged(ValueChangeEvent e) {
	}

	@Override
	public void dispatchEvent(ValueChangeEvent e) {
		// Change bracketing is closed in finally, so an exception thrown by a handler still ends
		// the change on ChangeEventSupport.
		beginValueChange();
		try {
			processValueChanged(e);
			super.dispatchEvent(e);
			if (linkedKeys != null) {
				// For each linked key whose switch is on, the auto value is recomputed when the
				// changed key is that switch or an id the link lists. putAutoValue is non-quiet,
				// so it can dispatch further events recursively.
				for (Key<?> k : linkedKeys) {
					AutoValueLink ak = k.getAutoValueLink();
					BoolKey sak = ak.getSaveKey(k);
					Key<?> ek = e.getKey();
					if (!getValue(sak))
						continue;
					if (!ek.equals(sak) && !ak.isLinked(ek.getId()))
						continue;

					putAutoValue(k);
				}
			}
			// Change handlers are notified last, including a parent map's
			// MutableValueChangeEventHandler when this map is nested.
			if (changeEventSupport != null)
				changeEventSupport.dispatchEvent();
		} finally {
			endValueChange();
		}
	}

	private void createChangeEventSupport() {
		if (changeEventSupport == null) {
			changeEventSupport = new ChangeEventSupport(this);
		}
	}

	@Override
	public void addChangeEventHandler(ChangeEventHandler handler) {
		createChangeEventSupport();
		changeEventSupport.addEventHandler(handler);
	}

	@Override
	public void removeChangeEventHandler(ChangeEventHandler handler) {
		// Removing a handler also creates the support object when none exists yet.
		createChangeEventSupport();
		changeEventSupport.removeEventHandler(handler);
	}

	@Override
	public boolean containsChangeEventHandler(ChangeEventHandler handler) {
		createChangeEventSupport();
		return changeEventSupport.containsEventHandler(handler);
	}

	@Override
	public void beginValueChange() {
		createChangeEventSupport();
		changeEventSupport.beginChange();
	}

	@Override
	public void endValueChange() {
		createChangeEventSupport();
		changeEventSupport.endChange();
	}

	@Override
	public Object getValueParent() {
		return valueParent;
	}

	@Override
	public void setValueParent(Object parent) {
		valueParent = parent;
	}

	/**
	 * Attached to nested MutableValues under one key; when a nested value reports a change, it
	 * validates the way putValue does and dispatches a ValueChangeEvent for the owning key.
	 */
	private class MutableValueChangeEventHandler implements ChangeEventHandler {
		private Key<?> key;

		public MutableValueChangeEventHandler(Key<?> key) {
			this.key = key;
		}

		@Override
		public void handleChanged(ChangeEvent e) {

			if (isValidationEnabled() && !stopValidation) {
				getValidationContext().validate(ValueMap.this, key);

				if (dynamicDefaultKeys != null) {
					for (Key<?> k : dynamicDefaultKeys) {
						getValidationContext().validate(ValueMap.this, k);
					}
				}
			}

			// The event's second argument is the change source rather than a previous value,
			// because the nested value changed in place.
			dispatchEvent(new ValueChangeEvent(key, e.getSource(), ValueMap.this));
		}
	}
}

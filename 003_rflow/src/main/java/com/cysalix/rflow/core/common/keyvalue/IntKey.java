/*
 * Defines a key that holds integer values: it turns them into text with Integer.toString, reads
 * them back with Integer.valueOf, and tags them "int" for YAML. Values are shared, not copied,
 * since Integer is immutable. Keys come from the constructors or from builder(), whose private
 * concrete builder fixes the self type for the generic builder chain.
 */
package com.cysalix.rflow.core.common.keyvalue;

public class IntKey extends AtomicKey<Integer> {

  public IntKey(String id, int defaultValue) {
    this(id, id, defaultValue);
  }

  public IntKey(String id, String title, int defaultValue) {
    super(id, title, defaultValue);
  }

  protected IntKey(IntKey.Builder<?> builder) {
    super(builder);
  }

  public static IntKey.Builder<?> builder(String id, String title) {
    return new Builder2(id, title);
  }

  @Override
  protected String getYamlType() {
    return "int";
  }

  @Override
  public String valueToString(Object value) {
    // A non-Integer value throws ClassCastException, and a null value throws NullPointerException
    // at intValue().
    Integer d = (Integer) value;
    return Integer.toString(d.intValue());
  }

  @Override
  public Object stringToValue(String s) {
    // Text that is not a decimal int, such as "12.5", throws NumberFormatException.
    return Integer.valueOf(s);
  }

  @Override
  public Integer copyValue(Integer value) {
    return value;
  }

  @Override
  public Class<?> getJavaClass() {
    return Integer.class;
  }

  public abstract static class Builder<T extends Builder<T>> extends Key.Builder<Integer, T> {

    public Builder(String id, String title) {
      super(id, title);
      setMinWidth(50);
    }

    @Override
    protected abstract T self();

    public IntKey build() {
      return new IntKey(this);
    }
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
}

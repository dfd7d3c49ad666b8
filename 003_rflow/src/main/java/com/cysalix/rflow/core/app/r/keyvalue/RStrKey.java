/*
 * Defines a string setting whose value is R code, extending the plain string key with optional
 * completion support, two boolean flags and an R syntax check. Instances come from the
 * constructors or from a chain started by builder(...). The private constructor copies each
 * builder field into the key. validate runs the parent check first and only then asks the running
 * R client to parse the value, after the optional preprocessor has rewritten it.
 */
package com.cysalix.rflow.core.app.r.keyvalue;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ValueError;
import com.cysalix.rflow.core.common.keyvalue.ValueErrors;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.cysalix.rflow.ui.app.r.script.AbstractRCodingTextArea;

import java.util.Map;
import java.util.function.Function;

/**
 * Rコード用の文字列を出力するKey。
 */
public class RStrKey extends StrKey {

  /**
   * Set only by the five-argument constructor or the builder. When it is null,
   * installCompletionSupport leaves the text area untouched.
   */
  private RChoiceProvider completionSupport;
  private boolean charSupport;
  private boolean output;
  /**
   * 構文チェックの前に値を変換する関数。nullなら変換しない。
   */
  private Function<String, String> syntaxCheckPreprocessor;

  public RStrKey(String key, String title) {
    this(key, title, "");
  }

  public RStrKey(String key, String title, String defaultValue) {
    // Uses the key itself as the subtitle and gives the key no completion support.
    this(key, title, defaultValue, key, null);
  }

  public RStrKey(String key, String title, String defaultValue, String title2,
      RChoiceProvider completionSupport) {
    super(key, title, defaultValue);
    this.subTitle = title2;
    this.completionSupport = completionSupport;
  }

  /**
   * Only the parent reads the map, so completion support, both flags and the preprocessor stay
   * null or false here.
   */
  public RStrKey(Map m) {
    super(m);
  }

  private RStrKey(Builder<?> builder) {
    super(builder);
    this.completionSupport = builder.completionSupport;
    this.charSupport = builder.charSupport;
    this.output = builder.output;
    this.syntaxCheckPreprocessor = builder.syntaxCheckPreprocessor;
  }

  public static Builder<?> builder(String name) {
    return new Builder2(name);
  }
  public static Builder<?> builder(String name, String title) {
    // Builder2 first sets the title to the name, and setTitle then replaces it.
    return new Builder2(name).setTitle(title);
  }

  @Override
  protected String getYamlType() {
    return "rstring";
  }

  public RChoiceProvider getCompletionSupport() {
    return completionSupport;
  }

  public boolean isCharSupport() {
    return charSupport;
  }

  public boolean isOutput() {
    return output;
  }

  public void installCompletionSupport(AbstractRCodingTextArea coding, ValueMap root) {
    if (completionSupport != null) {
      RChoiceProvider.install(completionSupport, coding, root);
    }
  }

  @Override
  protected void toYaml(Map<Object, Object> m) {
    super.toYaml(m);
  }

  @Override
  public ValueError validate(String v) {
    ValueError error = super.validate(v);
    if (error != null) {
      return error;
    }
    // With no R client, any value that passes the parent check is accepted without a syntax check.
    if (R.client() != null) {
      // 前処理があれば適用してから構文チェックする
      String value = this.syntaxCheckPreprocessor == null ? v
          : this.syntaxCheckPreprocessor.apply(v);
      // Any non-null result from checkSyntax counts as a syntax error, reported against this key.
      if (R.client().checkSyntax(value) != null) {
        return ValueErrors.rSyntax(this);
      }
    }
    return null;
  }

  /**
   * The type is self-referencing because its setters return self(), so a chain of calls keeps the
   * concrete builder type T.
   */
  public abstract static class Builder<T extends Builder<T>> extends StrKey.Builder<T> {

    private RChoiceProvider completionSupport;
    private boolean charSupport;
    private boolean output;
    private Function<String, String> syntaxCheckPreprocessor;

    public Builder(String name, String title) {
      super(name, title);
    }

    @Override
    public RStrKey build() {
      return new RStrKey(this);
    }

    public T setCompletionSupport(RChoiceProvider completionSupport) {
      this.completionSupport = completionSupport;
      return self();
    }

    public T setCharSupport(boolean charSupport) {
      this.charSupport = charSupport;
      return self();
    }

    public T setOutput(boolean output) {
      this.output = output;
      return self();
    }

    public T setSyntaxCheckPreprocessor(Function<String, String> syntaxCheckPreprocessor) {
      this.syntaxCheckPreprocessor = syntaxCheckPreprocessor;
      return self();
    }
  }

  private static class Builder2 extends Builder<Builder2> {

    public Builder2(String name) {
      // The name doubles as the default title.
      super(name, name);
    }

    @Override
    protected Builder2 self() {
      return this;
    }
  }
}

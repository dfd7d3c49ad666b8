/*
 * Defines a file key whose value must also parse as R code. validate runs the FileKey checks, then
 * reports an R syntax error whenever R.client().checkSyntax returns anything non-null. The key
 * serializes under the YAML type "rfile" and is built either from a map or through the builder,
 * whose private concrete subclass supplies self.
 */
package com.cysalix.rflow.core.app.r.keyvalue;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.common.keyvalue.FileKey;
import com.cysalix.rflow.core.common.keyvalue.ValidationContext;
import com.cysalix.rflow.core.common.keyvalue.ValueErrors;

import java.util.Map;

public class RFileKey extends FileKey {

    public RFileKey(Map<?, ?> map) {
        super(map);
    }

    public RFileKey(Builder<?> builder) {
        super(builder);
    }

    public static Builder<?> builder(String name, String title) {
        return new Builder2(name, title);
    }

    @Override
    protected String getYamlType() {
        return "rfile";
    }

    @Override
    protected void validate(String code, ValidationContext ctx) {
        super.validate(code, ctx);
        if (R.client().checkSyntax(code) != null) {
            ctx.addError(this, ValueErrors.rSyntax(this));
        }
    }

    public static abstract class Builder<T extends Builder<T>> extends FileKey.Builder<T> {

        public Builder(String name, String title) {
            super(name, title);
        }

        /**
         * Redeclared abstract so each concrete builder returns its own type when chaining.
         */
        @Override
        protected abstract T self();

        @Override
        public RFileKey build() {
            return new RFileKey(this);
        }
    }

    private static class Builder2 extends Builder<Builder2> {

        public Builder2(String name, String title) {
            super(name, title);
        }

        @Override
        protected Builder2 self() {
            return this;
        }
    }
}

/*
 * Thin TableKey subclass that adds no state; build returns an RTableKey, so R table keys such as
 * RArgsKey can extend its builder. The static builder returns a private concrete builder that only
 * supplies self.
 */
package com.cysalix.rflow.core.app.r.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.TableKey;

import java.util.Map;

public class RTableKey extends TableKey {

    public RTableKey(Builder<?> builder) {
        super(builder);
    }

    public RTableKey(Map<?, ?> map) {
        super(map);
    }

    public static Builder<?> builder(String name, String title, Key<?>... tableColumns) {
        return new Builder2(name, title, tableColumns);
    }

    public static abstract class Builder<T extends Builder<T>> extends TableKey.Builder<T> {

        public Builder(String name, String title, Key<?>... tableColumns) {
            super(name, title, tableColumns);
        }

        @Override
        public RTableKey build() {
            // Subclass builders such as RArgsKey.Builder override this to return their own key
            // type.
            return new RTableKey(this);
        }
    }

    private static class Builder2 extends Builder<Builder2> {

        public Builder2(String name, String title, Key<?>... tableColumns) {
            super(name, title, tableColumns);
        }

        @Override
        protected Builder2 self() {
            return this;
        }
    }
}

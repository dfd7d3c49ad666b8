/*
 * Defines a text key whose value is checked as R code and can carry R completion support.
 * Validation runs the TextKey checks and then, only when an R client is available, optionally
 * rewrites the text through a preprocessor before calling checkSyntax; any non-null result adds a
 * syntax error. Configured completion support is installed into a given text area together with
 * the current values.
 */
package com.cysalix.rflow.core.app.r.keyvalue;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.common.keyvalue.TextKey;
import com.cysalix.rflow.core.common.keyvalue.ValidationContext;
import com.cysalix.rflow.core.common.keyvalue.ValueErrors;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.cysalix.rflow.ui.app.r.script.AbstractRCodingTextArea;

import java.util.function.Function;

public class RTextKey extends TextKey {

    /**
     * Rewrites only the text passed to checkSyntax; when null, the value is checked as written.
     */
    private Function<String, String> syntaxCheckPreprocessor;

    private RChoiceProvider completionSupport;

    public RTextKey(Builder<?> builder) {
        super(builder);
        this.syntaxCheckPreprocessor = builder.syntaxCheckPreprocessor;
        this.completionSupport = builder.completionSupport;
    }

    public static Builder<?> builder(String name, String title) {
        // Builder2 starts with the name as its title and setTitle replaces it; the cast widens the
        // result back to Builder<?>.
        return (Builder<?>) new Builder2(name).setTitle(title);
    }

    public RChoiceProvider getCompletionSupport() {
        return completionSupport;
    }

    public void installCompletionSupport(AbstractRCodingTextArea textArea, ValueMap values) {
        // Without completion support the text area is left untouched.
        if (completionSupport != null) {
            RChoiceProvider.install(completionSupport, textArea, values);
        }
    }

    @Override
    protected void validate(String code, ValidationContext ctx) {
        super.validate(code, ctx);
        if (R.client() != null) {
            String preprocessed = (syntaxCheckPreprocessor == null) ? code : syntaxCheckPreprocessor.apply(code);
            if (R.client().checkSyntax(preprocessed) != null) {
                ctx.addError(this, ValueErrors.rSyntax(this));
            }
        }
    }

    public static abstract class Builder<T extends Builder<T>> extends TextKey.Builder<T> {

        private Function<String, String> syntaxCheckPreprocessor;

        private RChoiceProvider completionSupport;

        public Builder(String name, String title) {
            super(name, title);
        }

        @Override
        public RTextKey build() {
            return new RTextKey(this);
        }

        public T setSyntaxCheckPreprocessor(Function<String, String> syntaxCheckPreprocessor) {
            this.syntaxCheckPreprocessor = syntaxCheckPreprocessor;
            return self();
        }

        public T setCompletionSupport(RChoiceProvider completionSupport) {
            this.completionSupport = completionSupport;
            return self();
        }
    }

    private static class Builder2 extends Builder<Builder2> {

        public Builder2(String name) {
            // Uses the name as a provisional title.
            super(name, name);
        }

        @Override
        protected Builder2 self() {
            return this;
        }
    }
}

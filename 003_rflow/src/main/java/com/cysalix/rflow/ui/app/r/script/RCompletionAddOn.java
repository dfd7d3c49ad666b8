/*
 * Supplies extra R completions for a provider, and reports whether they are exclusive.
 */
package com.cysalix.rflow.ui.app.r.script;

import java.util.List;

import org.fife.ui.autocomplete.CompletionProvider;

public interface RCompletionAddOn {

	boolean isExclusive();

	List<RCompletion> getCompletions(CompletionProvider provider);
}

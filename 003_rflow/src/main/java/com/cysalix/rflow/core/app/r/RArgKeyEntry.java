/*
 * Represents one argument row of an add-on definition: the argument name plus a key model that
 * builds the input for that argument. The key model is polymorphic, and its stored class tag picks
 * a string, file, choice or auto-choice model.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.base.KeyModel;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ValueMapKey;

public class RArgKeyEntry extends ValueMap {
	private static final StrKey ARGUMENT = StrKey.builder("argument", "Argument")
			.build();
	/**
	 * Not directly editable; it defaults to a string key model.
	 */
	public static final ValueMapKey KEY_MODEL = ValueMapKey.builder("key_model", "Key Model", new RStrKeyModel())
			.addClass("rstring", RStrKeyModel.class)
			.addClass("rstring-file", RFileKeyModel.class)
			.addClass("rchoice", RChoiceKeyModel.class)
			.addClass("rchoice-auto", RChoiceKeyAutoModel.class)
			.setEditable(false)
			.build();
	
	public RArgKeyEntry() {
		registerKeys(ARGUMENT, KEY_MODEL);
	}
	
	public String getArgument() {
		return getValue(ARGUMENT);
	}
	
	/**
	 * Also sets the key model's id, so the argument name and the generated key id stay the same.
	 */
	public void setArgument(String argument) {
		putValue(ARGUMENT, argument);
		getKeyModel().setKeyId(argument);
	}
	
	public KeyModel getKeyModel() {
		return (KeyModel) getValue(KEY_MODEL);
	}
	
	public void setKeyModel(KeyModel keyModel) {
		putValue(KEY_MODEL, keyModel);
	}
	
	@Override
	public String toString() {
		return getArgument();
	}
}

/*
 * Checked exception for configuration errors that adds static factories building fixed messages
 * from a key, e.g. empty("path") gives "path is empty" and mustBe("mode", "x") gives "mode must be
 * 'x'".
 */
package com.cysalix.rflow.core.base;

public class ConfigException extends Exception {
	public ConfigException() {
		super();
	}
	
	public ConfigException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public ConfigException(String message) {
		super(message);
	}
	
	public ConfigException(Throwable cause) {
		super(cause);
	}

	public static ConfigException empty(String key) {
		return new ConfigException(key + " is empty");
	}
	
	/**
	 * The value is wrapped in single quotes, e.g. notExists("dir", "/tmp/a") yields "dir '/tmp/a'
	 * doesn't exists".
	 */
	public static ConfigException notExists(String key, String str) {
		return new ConfigException(key + " '" + str + "' doesn't exists");
	}

	public static ConfigException mustBe(String key, String value) {
		return new ConfigException(key + " must be '" + value + "'");
	}
}

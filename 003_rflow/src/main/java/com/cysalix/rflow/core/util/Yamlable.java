/*
 * Contract for objects that convert themselves to and from plain YAML values.
 */
package com.cysalix.rflow.core.util;

public interface Yamlable {
    Object toYamlValue(YamlEx env);
    void loadYamlValue(YamlEx env, Object value);
}

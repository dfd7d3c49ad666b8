/*
 * Holds the validation state for a ValueMap: global validators, per-key validators, and errors
 * grouped by whoever reported them. init and validate run the global validators first. If any
 * stored error is high priority, only high-priority errors are kept and key checks are skipped;
 * otherwise keys are checked through their own validate method and their per-key validators. A Key
 * serves as the grouping entry for its own errors, so those are cleared before the key is
 * rechecked. Every mutating method is synchronized on this instance.
 */
package com.cysalix.rflow.core.common.keyvalue;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ValidationContext {
    private List<Validator> validators;
    /**
     * Validators that run only for one key, kept in insertion order for each key.
     */
    private Multimap<Key<?>, Validator> keyValidators;
    /**
     * Errors grouped by the validator that reported them, where a Key stands in for itself. The
     * map is created lazily, so null means no validator was added and no error was reported.
     */
    private ListMultimap<Validator, ValueError> validatorErrors;

    public synchronized void init(ValueMap valueMap) {
        // Previous results are dropped so init starts from an empty error map.
        if (validatorErrors != null) {
            validatorErrors.clear();
        }

        boolean isError = false;

        // Check error caused by validators
        if (validators != null) {
            for (Validator validator : validators) {
                // Global validators get a null key and value here, unlike in validate, where they
                // get the changed key and its value.
                validator.validate(null, null, this);
            }

            if (validatorErrors != null) {
                Set<ValueError> highErrors = new HashSet<>();
                for (ValueError error : validatorErrors.values()) {
                    if (error.isHighPriority()) {
                        highErrors.add(error);
                    }
                }

                // A high-priority error hides every other error and stops the key checks; the set
                // is only tested for emptiness.
                if (!highErrors.isEmpty()) {
                    Iterator<ValueError> it = validatorErrors.values().iterator();
                    while (it.hasNext()) {
                        ValueError error = it.next();
                        if (!error.isHighPriority()) {
                            it.remove();
                        }
                    }
                    isError = true;
                }
            }
        }

        if (!isError) {
            validateAllKeyValues(valueMap);
        }
    }

    public synchronized <T> void validate(ValueMap valueMap, Key<T> key) {
        // A key missing from the map is checked with null here, not with its default as in
        // validateKeyValue(Key, ValueMap).
        Object value = valueMap.contains(key) ? valueMap.getValue(key) : null;

        // Check error caused by validators
        if (validators != null) {
            for (Validator validator : validators) {
                // Each global validator's old errors are cleared before it reruns; this relies on
                // the error map existing, which addValidator ensures.
                validatorErrors.get(validator).clear();
                validator.validate(key, value, this);
            }

            if (validatorErrors != null) {
                Set<ValueError> highErrors = new HashSet<>();
                for (ValueError error : validatorErrors.values()) {
                    if (error.isHighPriority()) {
                        highErrors.add(error);
                    }
                }

                if (!highErrors.isEmpty()) {
                    Iterator<ValueError> it = validatorErrors.values().iterator();
                    while (it.hasNext()) {
                        ValueError error = it.next();
                        if (!error.isHighPriority()) {
                            it.remove();
                        }
                    }
                } else {
                    // Without a high-priority error every key is rechecked, not only the changed
                    // one.
                    validateAllKeyValues(valueMap);
                }
            }
        } else {
            // With no global validators, only the changed key and the keys that link to it are
            // rechecked. If key B has a key link containing A's id, changing A also revalidates B
            // with its current or default value.
            validateKeyValue(key, value, valueMap);
            for (Key<?> k : valueMap.keys()) {
                if (k.isObsolete() || k.equals(key) || !k.isKeyLink()) {
                    continue;
                }
                for (KeyLink keyLink : k.getKeyLinks()) {
                    if (keyLink.contains(valueMap, key.getId())) {
                        validateKeyValue(k, valueMap);
                        // One matching link is enough to recheck k.
                        break;
                    }
                }
            }
        }
    }

    private void validateAllKeyValues(ValueMap valueMap) {
        for (Key<?> key : valueMap.keys()) {
            if (key.isObsolete()) {
                continue;
            }

            validateKeyValue(key, valueMap);
        }
    }

    private void validateKeyValue(Key<?> key, ValueMap valueMap) {
        // A missing or null value falls back to the key's default.
        Object value = valueMap.contains(key) ? valueMap.getValue(key) : null;
        if (value == null) {
            value = key.getDefaultValue();
        }

        validateKeyValue(key, value, valueMap);
    }

    private void validateKeyValue(Key<?> key, Object value, ValueMap valueMap) {
        if (validatorErrors != null) {
            // Clearing happens before the enabled check, so a disabled key loses its old errors
            // and gets no new ones.
            validatorErrors.get(key).clear();
        }

        if (!valueMap.isEnabled(key)) {
            return;
        }

        key.validate(key, value, this);

        if (keyValidators != null) {
            for (Validator validator : keyValidators.get(key)) {
                // Clears only this validator's errors; the key's own errors were cleared above.
                validatorErrors.get(validator).clear();
                validator.validate(key, value, this);
            }
        }
    }

    /**
     * Wraps every error at or above level in one compound error, or returns null if there are
     * none.
     */
    public CompoundValueError getErrorOrNull(int level) {
        List<ValueError> errors = getAllErrors(level);
        return errors.isEmpty() ? null : new CompoundValueError(null, errors);
    }

    public synchronized List<ValueError> getAllErrors(int level) {
        List<ValueError> errors = new ArrayList<>();

        if (validatorErrors != null) {
            for (ValueError error : validatorErrors.values()) {
                // Levels run ALL 0 up to ERROR 4, so passing WARNING returns warnings and errors.
                if (error.getLevel() >= level) {
                    errors.add(error);
                }
            }
        }

        return errors;
    }

    public boolean containsNoError() {
        // Only ERROR-level entries count; warnings and lower levels do not.
        return getAllErrors(ValueError.ERROR).isEmpty();
    }

    public synchronized List<ValueError> getError(Key<?> key) {
        // Returns null, never an empty list, when the key has no error.
        if (!isError()) {
            return null;
        }

        List<ValueError> errors = new ArrayList<>();
        for (ValueError error : validatorErrors.values()) {
            if (Objects.equals(key, error.getKey())) {
                errors.add(error);
            }
        }

        return errors.isEmpty() ? null : errors;
    }

    public synchronized List<ValueError> getErrors(Collection<Key<?>> keys) {
        if (!isError()) {
            return null;
        }

        // Errors are grouped by key and then emitted in the order of keys, so the output follows
        // the caller's collection. Within one key, the hash multimap gives no set order and keeps
        // equal errors only once.
        Multimap<Key<?>, ValueError> errorMap = HashMultimap.create(keys.size(), 1);
        for (ValueError error : validatorErrors.values()) {
            if (!keys.contains(error.getKey())) {
                continue;
            }

            errorMap.put(error.getKey(), error);
        }

        List<ValueError> errorList = new ArrayList<>(errorMap.size());
        for (Key<?> k : keys) {
            errorList.addAll(errorMap.get(k));
        }

        return errorList.isEmpty() ? null : errorList;
    }

    public boolean isError() {
        return validatorErrors != null && validatorErrors.size() > 0;
    }

    private void ensureValidatorErrorsMap() {
        if (validatorErrors == null) {
            validatorErrors = LinkedListMultimap.create();
        }
    }

    public synchronized void addValidator(Validator validator) {
        if (validators == null) {
            validators = new ArrayList<>();
        }
        validators.add(validator);

        ensureValidatorErrorsMap();
    }

    public synchronized void addValidator(Key<?> key, Validator validator) {
        if (keyValidators == null) {
            keyValidators = LinkedListMultimap.create();
        }

        keyValidators.put(key, validator);

        ensureValidatorErrorsMap();
    }

    /**
     * Errors already reported by a removed validator stay until a later init clears them.
     */
    public synchronized void removeValidator(Validator validator) {
        if (validators == null) {
            return;
        }

        validators.remove(validator);
    }

    public synchronized void removeValidator(Key<?> key, Validator validator) {
        if (keyValidators == null) {
            return;
        }

        keyValidators.remove(key, validator);
    }

    public synchronized void addError(Validator validator, ValueError error) {
        ensureValidatorErrorsMap();

        validatorErrors.put(validator, error);
    }

    /**
     * Null or empty lists are ignored and do not create the error map.
     */
    public synchronized void addAllErrors(Validator validator, List<ValueError> errors) {
        if (errors == null || errors.isEmpty()) {
            return;
        }

        ensureValidatorErrorsMap();

        validatorErrors.putAll(validator, errors);
    }

    public synchronized List<ValueError> getErrors(Validator validator) {
        if (validatorErrors != null) {
            // Returns the multimap's live list view, so changing it changes the stored errors.
            return validatorErrors.get(validator);
        }

        return null;
    }
}

package com.cysalix.rflow.core.app.r;

/**
 * The Enum RFilterCondition.
 *
 * @deprecated
 */
@Deprecated
public enum RFilterCondition {

    /** The equal to. */
    EQUALS("eq", "= (equals/matches)"),
    /** The not equal to. */
    NOT_EQUALS("ne", "!= (not equals/not matches)"),
    /** The less than. */
    LESS_THAN("lt", "< (is less than)"),
    /** The greater than. */
    GREATER_THAN("gt", "> (is greater than)"),
    /** The less than or equal to. */
    LESS_THAN_OR_EQUAL("le", "<= (is less than or equal to)"),
    /** The greater than or equal to. */
    GREATER_THAN_OR_EQUAL("ge", ">= (is greater than or equal to)");

    /** The key. */
    private String key;

    /** The sentence. */
    private String sentence;

    /**
     * Instantiates a new r filter condition.
     *
     * @param key      the key
     * @param sentence the sentence
     */
    private RFilterCondition(String key, String sentence) {
        this.key = key;
        this.sentence = sentence;
    }

    /**
     * Checks if is text.
     *
     * @return true, if is text
     */
    public boolean isText() {
        // Every constant falls to the default branch, so this currently returns false for all
        // conditions.
        switch (this) {
        default:
            return false;
        }
    }

    /**
     * Gets the key.
     *
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * Gets the sentence.
     *
     * @return the sentence
     */
    public String getSentence() {
        return sentence;
    }

    /**
     * Values as keys.
     *
     * @return the string[]
     */
    public static String[] valuesAsKeys() {
        // Keys come out in declaration order, which is the same order valuesAsSenteces uses, so
        // index i in one array labels index i in the other.
        RFilterCondition[] conditions = values();
        String[] ss = new String[conditions.length];
        for (int i = 0; i < ss.length; i++) {
            ss[i] = conditions[i].getKey();
        }
        return ss;
    }

    /**
     * Values as senteces.
     *
     * @return the string[]
     */
    public static String[] valuesAsSenteces() {
        // Must stay index-aligned with valuesAsKeys, because the condition choice pairs these
        // arrays by position as labels for values.
        RFilterCondition[] conditions = values();
        String[] ss = new String[conditions.length];
        for (int i = 0; i < ss.length; i++) {
            ss[i] = conditions[i].getSentence();
        }
        return ss;
    }

    /**
     * Gets the condition for the given key.
     *
     * @param key the key
     * @return the r filter condition
     */
    public static RFilterCondition get(String key) {
        // Linear scan over six constants, and a null key matches nothing because equals is called
        // on the constant's own key.
        for (RFilterCondition condition : values()) {
            if (condition.getKey().equals(key)) {
                return condition;
            }
        }
        // An unknown or null key is an error, not a default, so stored conditions must always hold
        // one of the six keys.
        throw new RuntimeException("no key :" + key);
    }

}

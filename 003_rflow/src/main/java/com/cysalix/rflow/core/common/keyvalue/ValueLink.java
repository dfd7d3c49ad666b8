/*
 * Makes one key of a destination map follow one key of a source map. The link registers itself as
 * a change handler on the source and copies the source value whenever that key changes, and once
 * at construction when update is true.
 */
package com.cysalix.rflow.core.common.keyvalue;

public class ValueLink implements ValueChangeEventHandler {
    private ValueMap source;
    private Key<?> sourceKey;
    private ValueMap destination;
    private Key<?> destinationKey;

    public ValueLink(ValueMap source, Key<?> sourceKey, ValueMap destination, Key<?> destinationKey, boolean update) {
        this.source = source;
        this.sourceKey = sourceKey;
        this.destination = destination;
        this.destinationKey = destinationKey;

        if (update) {
            update();
        }

        source.addEventHandler(this);
    }

    public static void create(ValueMap source, Key<?> fromKey, ValueMap destination, Key<?> toKey, boolean update) {
        new ValueLink(source, fromKey, destination, toKey, update);
    }

    private void update() {
        // Writes the source value as it is; no copy is made at this point.
        destination.putValue(destinationKey, source.getValue(sourceKey));
    }

    @Override
    public void valueChanged(ValueChangeEvent event) {
        // Keys are compared by identity, so the event must carry the exact Key instance passed as
        // sourceKey.
        if (event.getKey() == sourceKey) {
            update();
        }
    }
}

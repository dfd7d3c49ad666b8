/*
 * Key holding values of any Java type with no XML mapping: writing a value to an element does
 * nothing and reading one back yields null.
 */
package com.cysalix.rflow.core.common.keyvalue;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ObjectKey extends NonAtomicKey<Object> {

    public ObjectKey(String pId) {
        super(pId, null);
    }

    public ObjectKey(String pId, Object pDefaultValue) {
        super(pId, pDefaultValue);
    }

    @Override
    public Object copyValue(Object pValue) {
        // Hands back the same reference, so both holders share one object.
        return pValue;
    }

    @Override
    public void valueToElement(Document pDocument, Element pElement, Object pValue) {
        // There is no generic implementation.
    }

    @Override
    public Object elementToValue(Element pElement) {
        return null;
    }

    @Override
    public Class<?> getJavaClass() {
        return Object.class;
    }
}

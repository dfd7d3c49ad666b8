package com.cysalix.rflow.core.common.xml;

/**
 * Passed along the elements of one XML read or write (see {@link XmlElement}); it carries
 * nothing yet, so each read or write makes a new one.
 */
public class XmlContext {
}

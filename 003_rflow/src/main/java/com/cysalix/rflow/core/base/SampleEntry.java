/*
 * Wraps one element of a sample catalogue held as a DOM tree. getPath gives the chain from the
 * document element down to this element, and that chain drives the numbered display name, the
 * sample file location and the key path. getNextSample walks the document in order to find the
 * next entry without child nodes. This lets callers step through samples one after another.
 */
package com.cysalix.rflow.core.base;

import com.cysalix.rflow.resource.Messages;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents an entry of a sample.
 * 
 */
public class SampleEntry {

    private Element el;
    
    public SampleEntry(Element el) {
        this.el = el;
    }

    /**
     * Climbs parent links, adding each element at the front, and stops at the first parent that is
     * not an element (the Document). The result therefore runs root first and ends with this
     * element.
     */
    public Element[] getPath() {
        Deque<Element> deque = new ArrayDeque<Element>();
        Element xel = el;
        while (xel != null) {
            deque.addFirst(xel);
            Node parent = xel.getParentNode();
            if (parent.getNodeType() != Node.ELEMENT_NODE) {
                break;
            }
            xel = (Element) parent;
        }
        return deque.toArray(new Element[deque.size()]);
    }

    public String getName() {
        StringBuilder sb = new StringBuilder();
        Element[] path = getPath();

        // Each level contributes the 1-based position of the path element among its parent's
        // element children. For example, the 2nd element under the 3rd element under the root
        // yields "3-2. " followed by the name.
        for (int i = 1; i < path.length; i++) {
            int index = 0;
            NodeList children = path[i - 1].getChildNodes();
            Element child = path[i];
            for (int j = 0; j < children.getLength(); j++) {
                if (children.item(j).getNodeType() == Node.ELEMENT_NODE) {
                    index++;
                    if (children.item(j).equals(child)) {
                        break;
                    }
                }
            }

            if (i != 1) {
                sb.append("-");
            }
            sb.append(index);
        }

        if (path.length > 1) {
            sb.append(". ");
        }

        // The label comes from the message bundle entry "Sample.<key>" when present; otherwise the
        // key is used with underscores turned into spaces.
        String key = el.getAttribute("key");
        if (key != null) {
            String messageTag = "Sample." + key;
            String name = null;
            if (Messages.containsKey(messageTag)) {
                name = Messages.getString(messageTag);
            } else {
                name = key.replace('_', ' ');
            }
            sb.append(name);
        }

        return sb.toString();
    }

    public File getFile() {
        File samplePath = FileResource.getSampleFolder();

        // The root element's key is dropped, and the remaining keys become folders under the
        // sample folder. For example, keys [root, basic, hello] map to basic/hello.rflow.
        String[] keys = toKeys(getPath());
        keys = ArrayUtils.remove(keys, 0);

        File sampleFile = new File(samplePath, StringUtils.join(keys, '/') + "."
                + "rflow");
        return sampleFile;
    }

    private String[] toKeys(Element[] elements) {
        String[] keys = new String[elements.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = elements[i].getAttribute("key");
        }
        return keys;
    }

    /**
     * Unlike getFile, this keeps the root element's key as the first segment.
     */
    public String getPathToKey() {
        return StringUtils.join(toKeys(getPath()), '/');
    }

    public SampleEntry getNextSample() {
        Node currentNode = el;

        // Skips text and other non-element nodes, and any element that has child nodes; whitespace
        // text counts as a child. It returns the next childless element in document order, or null
        // at the end.
        while (true) {
            Node node = getNextNode(currentNode);
            if (node == null) {
                return null;
            } else if (node.getNodeType() != Node.ELEMENT_NODE
                    || node.hasChildNodes()) {
                currentNode = node;
            } else {
                return new SampleEntry((Element) node);
            }
        }
    }

    /**
     * Pre-order step: first child if there is one, otherwise the next sibling, otherwise the next
     * sibling of the nearest ancestor that has one; null after the last node.
     */
    public Node getNextNode(Node node) {
        NodeList childNodes = node.getChildNodes();
        if (childNodes.getLength() == 0) {
            Node nextSibling = node.getNextSibling();
            if (nextSibling == null) {
                Node parent = node.getParentNode();
                while (parent != null) {
                    nextSibling = parent.getNextSibling();
                    if (nextSibling != null) {
                        return nextSibling;
                    }
                    parent = parent.getParentNode();
                }
                return null;
            } else {
                return nextSibling;
            }
        } else {
            return childNodes.item(0);
        }
    }
}

package com.garlavo.common.parser.reflect;

import com.garlavo.common.parser.exception.ParserException;

import java.lang.reflect.Field;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Fills a bean's String, int and boolean fields from the child elements named like the fields,
 * under the root or under the AutoFill path's child element. The text is trimmed; when the element
 * is missing, an attribute of that name on the container is used.
 */
public final class XMLAutoFill {

    private XMLAutoFill() {
    }

    public static void fill(Object target, Element root) throws ParserException {
        try {
            for (Field field : JSONAutoFill.fields(target.getClass())) {
                AutoFill autoFill = field.getAnnotation(AutoFill.class);
                Element container = autoFill == null || autoFill.path().length() == 0 ? root
                        : child(root, autoFill.path());
                if (container == null) {
                    continue;
                }
                Element element = child(container, field.getName());
                String text = element != null ? element.getTextContent()
                        : container.hasAttribute(field.getName()) ? container.getAttribute(field.getName()) : null;
                if (text != null) {
                    field.set(target, JSONAutoFill.scalar(text.trim(), field.getType()));
                }
            }
        } catch (Exception e) {
            throw new ParserException("Cannot fill " + target.getClass().getName(), e);
        }
    }

    /**
     * The first direct child element with that tag.
     */
    private static Element child(Element parent, String tag) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && tag.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }
}

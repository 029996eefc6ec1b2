package com.telteno.common.util.xml;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;

/**
 * Evaluates XPath expressions; an invalid expression is an IllegalArgumentException.
 */
public final class XPathUtils {

    private XPathUtils() {
    }

    public static NodeList evalNodeSet(Object context, String expression) {
        // A NODESET result is always a NodeList.
        return (NodeList) evaluate(context, expression, XPathConstants.NODESET);
    }

    /**
     * The number the expression gives, truncated to a long; NaN (e.g. a missing node) is an
     * IllegalArgumentException.
     */
    public static long evalLong(Object context, String expression) {
        // A NUMBER result is a Double.
        Double value = (Double) evaluate(context, expression, XPathConstants.NUMBER);
        if (value.isNaN()) {
            throw new IllegalArgumentException("XPath '" + expression + "' does not give a number");
        }
        // Truncates toward zero: 2.9 gives 2, and -2.9 gives -2.
        return value.longValue();
    }

    private static Object evaluate(Object context, String expression, QName returnType) {
        try {
            // A new XPath on every call, so concurrent calls share none.
            return XPathFactory.newInstance().newXPath().evaluate(expression, context, returnType);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("Cannot evaluate XPath '" + expression + "'", e);
        }
    }
}

/*
 * Lists element names, attribute names and fixed attribute values for web reporting XML. They
 * cover a tree of nodes and leaves, charts with layers and items, tables with typed and sortable
 * cells, pages, about and version blocks, and error reports. Interface fields are implicitly
 * public static final, so any implementing class can use these names without qualification.
 */
package com.telteno.fspmwr;

/**
 * Web Reporting XML constants.
 */
public interface XMLConstants {
    /**
     * The xml prefix is bound by definition to this namespace URI under XML Namespaces, so
     * documents can use it without declaring it.
     */
    public final String XML_NAMESPACE_XML = "xml";
    public final String XML_NAMESPACE_XML_URI = "http://www.w3.org/XML/1998/namespace";

    public final String XML_ELEMENT_TREE = "tree";

    public final String XML_ELEMENT_TREE_NODE = "tree-node";
    /**
     * Nodes and leaves share the attribute names label, info and selected, so the same strings
     * also appear under the leaf constants below.
     */
    public final String XML_ATTRIBUTE_TREE_NODE_LABEL = "label";
    public final String XML_ATTRIBUTE_TREE_NODE_INFO = "info";
    public final String XML_ATTRIBUTE_TREE_NODE_COLLAPSED = "collapsed";
    public final String XML_ATTRIBUTE_TREE_NODE_SELECTED = "selected";
    /**
     * Collapsed state is written as the literal strings "true" and "false", not as Boolean values.
     */
    public final String XML_ATTRIBUTE_TREE_NODE_COLLAPSED_TRUE = "true";
    public final String XML_ATTRIBUTE_TREE_NODE_COLLAPSED_FALSE = "false";

    public final String XML_ELEMENT_TREE_LEAF = "tree-leaf";
    public final String XML_ATTRIBUTE_TREE_LEAF_LABEL = "label";
    public final String XML_ATTRIBUTE_TREE_LEAF_INFO = "info";
    public final String XML_ATTRIBUTE_TREE_LEAF_SELECTED = "selected";
    public final String XML_ATTRIBUTE_TREE_LEAF_COLLAPSED_TRUE = "true";
    public final String XML_ATTRIBUTE_TREE_LEAF_COLLAPSED_FALSE = "false";

    public final String XML_ELEMENT_CHART = "chart";
    public final String XML_ATTRIBUTE_CHART_TYPE = "type";
    /**
     * These chart type values are the same strings as PIE_REPORT_TYPE, BAR_REPORT_TYPE and
     * LINE_REPORT_TYPE in URLConstants, and the table element name below matches
     * TABLE_REPORT_TYPE.
     */
    public final String XML_ATTRIBUTE_CHART_TYPE_PIE = "pie";
    public final String XML_ATTRIBUTE_CHART_TYPE_BAR = "bar";
    public final String XML_ATTRIBUTE_CHART_TYPE_LINE = "line";
    public final String XML_ATTRIBUTE_CHART_TITLE = "title";
    /**
     * Charts, tables, the about block and errors each carry their own "date" attribute constant,
     * all with the same string.
     */
    public final String XML_ATTRIBUTE_CHART_DATE = "date";

    public final String XML_ELEMENT_CHART_HEADER = "chart-header";
    public final String XML_ELEMENT_CHART_LABEL = "chart-label";

    public final String XML_ELEMENT_CHART_LAYER = "chart-layer";
    public final String XML_ATTRIBUTE_CHART_LAYER_LABEL = "label";
    public final String XML_ELEMENT_CHART_ITEM = "chart-item";

    public final String XML_ELEMENT_TABLE = "table";
    public final String XML_ATTRIBUTE_TABLE_TITLE = "title";
    public final String XML_ATTRIBUTE_TABLE_DATE = "date";

    public final String XML_ELEMENT_TABLE_HEADER = "table-header";

    public final String XML_ELEMENT_TABLE_DATA = "table-data";
    public final String XML_ELEMENT_TABLE_CELL = "table-cell";
    public final String XML_ATTRIBUTE_TABLE_CELL_TYPE = "type";
    public final String XML_ATTRIBUTE_TABLE_CELL_TYPE_TEXT = "text";
    /**
     * A cell's type attribute takes one of four values: text, text-wrap, number or link.
     */
    public final String XML_ATTRIBUTE_TABLE_CELL_TYPE_TEXT_WRAP = "text-wrap";
    public final String XML_ATTRIBUTE_TABLE_CELL_TYPE_NUMBER = "number";
    public final String XML_ATTRIBUTE_TABLE_CELL_TYPE_LINK = "link";
    /**
     * A cell's sort attribute takes the short values desc or asc rather than full words.
     */
    public final String XML_ATTRIBUTE_TABLE_CELL_SORT = "sort";
    public final String XML_ATTRIBUTE_TABLE_CELL_SORT_DESCEND = "desc";
    public final String XML_ATTRIBUTE_TABLE_CELL_SORT_ASCEND = "asc";

    public final String XML_ELEMENT_PAGE = "page";
    public final String XML_ATTRIBUTE_PAGE_TITLE = "title";
    public final String XML_ELEMENT_PAGE_HEADER = "page-header";
    public final String XML_ELEMENT_PAGE_BODY = "page-body";
    public final String XML_ELEMENT_PAGE_FOOTER = "page-footer";

    public final String XML_ELEMENT_ABOUT = "about";
    public final String XML_ATTRIBUTE_ABOUT_DATE = "date";
    public final String XML_ELEMENT_ABOUT_NODE = "about-node";
    public final String XML_ATTRIBUTE_ABOUT_NODE_NAME = "name";
    public final String XML_ELEMENT_ABOUT_LEAF = "about-leaf";
    public final String XML_ATTRIBUTE_ABOUT_LEAF_NAME = "name";

    public final String XML_ELEMENT_VERSION = "version";
    /**
     * Each version part is a separate child element of version rather than an attribute.
     */
    public final String XML_ELEMENT_VERSION_MAJOR = "version-major";
    public final String XML_ELEMENT_VERSION_MINOR = "version-minor";
    public final String XML_ELEMENT_VERSION_SERVICEPACK = "version-servicepack";
    public final String XML_ELEMENT_VERSION_BUILD = "version-build";

    /**
     * An error carries date, type and title attributes, and each error item is identified by a
     * name attribute, as about nodes and leaves are.
     */
    public final String XML_ELEMENT_ERROR = "error";
    public final String XML_ATTRIBUTE_ERROR_DATE = "date";
    public final String XML_ATTRIBUTE_ERROR_TYPE = "type";
    public final String XML_ATTRIBUTE_ERROR_TITLE = "title";
    public final String XML_ELEMENT_ERROR_ITEM = "error-item";
    public final String XML_ATTRIBUTE_ERROR_ITEM_NAME = "name";
}

/*
 * Defines the element and attribute names, and some fixed attribute values, of the XML the web
 * reporting code builds for trees, charts, tables, pages, build information and errors. Interface
 * fields are implicitly public, static and final, so the modifiers written here add nothing, and
 * any class can reach the names by implementing or qualifying the interface. Several names repeat
 * across sections, such as "date", "label", "title" and "info". Changing one of these constants
 * leaves its twins unchanged, so the XML would then use different names for the same attribute.
 */
package com.telteno.fspms.webreporting;

public interface XMLConstants {

    /*
     * <xml:...>
     */

    public static final String XML_NAMESPACE_XML = "xml";

    /**
     * The namespace URI that the XML Namespaces standard binds to the xml prefix; it is fixed and
     * must stay exactly as written.
     */
    public static final String XML_NAMESPACE_XML_URI = "http://www.w3.org/XML/1998/namespace";

    // ******************************
    // Tree

    public static final String XML_ELEMENT_TREE = "tree";

    /*
     * <tree-node..>
     */

    public static final String XML_ELEMENT_TREE_NODE = "tree-node";

    /**
     * Nodes and leaves use the same attribute names, label, info and selected, so both can be read
     * with one set of names.
     */
    public static final String XML_ATTRIBUTE_TREE_NODE_LABEL = "label";

    public static final String XML_ATTRIBUTE_TREE_NODE_INFO = "info";

    public static final String XML_ATTRIBUTE_TREE_NODE_COLLAPSED = "collapsed";

    public static final String XML_ATTRIBUTE_TREE_NODE_SELECTED = "selected";

    /**
     * Collapsed state is written as the literal text "true" or "false".
     */
    public static final String XML_ATTRIBUTE_TREE_NODE_COLLAPSED_TRUE = "true";

    public static final String XML_ATTRIBUTE_TREE_NODE_COLLAPSED_FALSE = "false";

    /*
     * <tree-leaf..>
     */

    public static final String XML_ELEMENT_TREE_LEAF = "tree-leaf";

    public static final String XML_ATTRIBUTE_TREE_LEAF_LABEL = "label";

    public static final String XML_ATTRIBUTE_TREE_LEAF_INFO = "info";

    public static final String XML_ATTRIBUTE_TREE_LEAF_SELECTED = "selected";

    public static final String XML_ATTRIBUTE_TREE_LEAF_COLLAPSED_TRUE = "true";

    public static final String XML_ATTRIBUTE_TREE_LEAF_COLLAPSED_FALSE = "false";

    // ******************************
    // Chart

    /*
     * <chart..>
     */

    public static final String XML_ELEMENT_CHART = "chart";

    public static final String XML_ATTRIBUTE_CHART_TYPE = "type";

    /**
     * Only pie and bar have chart type values here, matching the "pie" and "bar" report types in
     * URLConstants; "line" and "percent-bar" have none.
     */
    public static final String XML_ATTRIBUTE_CHART_TYPE_PIE = "pie";

    public static final String XML_ATTRIBUTE_CHART_TYPE_BAR = "bar";

    public static final String XML_ATTRIBUTE_CHART_TITLE = "title";

    public static final String XML_ATTRIBUTE_CHART_DATE = "date";

    /*
     * <chart-header..>
     */

    public static final String XML_ELEMENT_CHART_HEADER = "chart-header";

    public static final String XML_ELEMENT_CHART_LABEL = "chart-label";

    /*
     * <chart-layer..>
     */

    public static final String XML_ELEMENT_CHART_LAYER = "chart-layer";

    public static final String XML_ATTRIBUTE_CHART_LAYER_LABEL = "label";

    public static final String XML_ELEMENT_CHART_ITEM = "chart-item";

    // ******************************
    // Table

    /*
     * <table..>
     */

    public static final String XML_ELEMENT_TABLE = "table";

    public static final String XML_ATTRIBUTE_TABLE_TITLE = "title";

    public static final String XML_ATTRIBUTE_TABLE_DATE = "date";

    /*
     * <table-header..>
     */

    public static final String XML_ELEMENT_TABLE_HEADER = "table-header";

    public static final String XML_ELEMENT_TABLE_DATA = "table-data";

    public static final String XML_ELEMENT_TABLE_CELL = "table-cell";

    public static final String XML_ELEMENT_TABLE_LANGUAGE = "lang";

    /**
     * A cell carries one of the type values below and may also carry a sort attribute.
     */
    public static final String XML_ATTRIBUTE_TABLE_CELL_TYPE = "type";

    public static final String XML_ATTRIBUTE_TABLE_CELL_TYPE_TEXT = "text";

    public static final String XML_ATTRIBUTE_TABLE_CELL_TYPE_DATE = "date";

    public static final String XML_ATTRIBUTE_TABLE_CELL_TYPE_TEXT_WRAP = "text-wrap";

    public static final String XML_ATTRIBUTE_TABLE_CELL_TYPE_NUMBER = "number";

    public static final String XML_ATTRIBUTE_TABLE_CELL_TYPE_LINK = "link";

    public static final String XML_ATTRIBUTE_TABLE_CELL_TYPE_FIND_HOST_LINK = "find-host-link";

    public static final String XML_ATTRIBUTE_TABLE_CELL_SORT = "sort";

    /**
     * Sort direction is written as the text "desc" or "asc", not as a boolean.
     */
    public static final String XML_ATTRIBUTE_TABLE_CELL_SORT_DESCEND = "desc";

    public static final String XML_ATTRIBUTE_TABLE_CELL_SORT_ASCEND = "asc";

    // ******************************
    // <page..>: Root page of screen that should be rendered

    public static final String XML_ELEMENT_PAGE = "page";

    public static final String XML_ATTRIBUTE_PAGE_TITLE = "title";

    public static final String XML_ELEMENT_PAGE_HEADER = "page-header";

    public static final String XML_ELEMENT_PAGE_BODY = "page-body";

    public static final String XML_ELEMENT_PAGE_FOOTER = "page-footer";

    // ******************************
    // <about..>: Information about build version

    public static final String XML_ELEMENT_ABOUT = "about";

    public static final String XML_ATTRIBUTE_ABOUT_DATE = "date";

    public static final String XML_ELEMENT_ABOUT_NODE = "about-node";

    public static final String XML_ATTRIBUTE_ABOUT_NODE_NAME = "name";

    public static final String XML_ELEMENT_ABOUT_LEAF = "about-leaf";

    public static final String XML_ATTRIBUTE_ABOUT_LEAF_NAME = "name";

    /**
     * The build version is split into four child elements, major, minor, service pack and build,
     * instead of one dotted string.
     */
    public static final String XML_ELEMENT_VERSION = "version";

    public static final String XML_ELEMENT_VERSION_MAJOR = "version-major";

    public static final String XML_ELEMENT_VERSION_MINOR = "version-minor";

    public static final String XML_ELEMENT_VERSION_SERVICEPACK = "version-servicepack";

    public static final String XML_ELEMENT_VERSION_BUILD = "version-build";

    // ******************************
    // <error..>: Error information

    public static final String XML_ELEMENT_ERROR = "error";

    public static final String XML_ATTRIBUTE_ERROR_DATE = "date";

    public static final String XML_ATTRIBUTE_ERROR_TYPE = "type";

    public static final String XML_ATTRIBUTE_ERROR_TITLE = "title";

    /**
     * Each error item is told apart by its "name" attribute.
     */
    public static final String XML_ELEMENT_ERROR_ITEM = "error-item";

    public static final String XML_ATTRIBUTE_ERROR_ITEM_NAME = "name";
}

/*
 * Pairs an SQL fragment from Type with the value bound to its single placeholder. The constructor
 * is private, so every instance comes from nodePathStartingWith and its type and parameter always
 * belong together. Equality and hashing use both fields, so equal conditions can be compared or
 * kept in sets.
 */
package com.telteno.fspms.api.domain;

import com.telteno.common.lang.ObjectUtils;

import java.io.Serializable;
import java.util.Objects;

/**
 * One restriction of a filtered domain tree: an SQL condition on the domain_tree row and the single
 * parameter it binds.
 */
public final class FilteringCondition implements Serializable {
    private static final long serialVersionUID = -6412230958313514371L;

    public enum Type {
        /**
         * The node and its whole subtree.
         */
        NODE_PATH_STARTING_WITH("node_path LIKE CONCAT(?, '%')");

        private final String sqlCondition;

        Type(String sqlCondition) {
            this.sqlCondition = sqlCondition;
        }

        public String getSqlCondition() {
            return sqlCondition;
        }
    }

    public static FilteringCondition nodePathStartingWith(String nodePath) {
        // Rejects a null path here rather than later, when a query binds it. The condition keeps
        // every row whose node_path begins with the given text.
        return new FilteringCondition(Type.NODE_PATH_STARTING_WITH, Objects.requireNonNull(nodePath));
    }

    private final Type type;
    /**
     * Bound to the single placeholder in the type's SQL; for NODE_PATH_STARTING_WITH it is always
     * a non-null String.
     */
    private final Object parameter;

    private FilteringCondition(Type type, Object parameter) {
        this.type = type;
        this.parameter = parameter;
    }

    public Type getType() {
        return type;
    }

    public Object getParameter() {
        return parameter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FilteringCondition)) return false;
        FilteringCondition that = (FilteringCondition) o;
        return type == that.type && Objects.equals(parameter, that.parameter);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, parameter);
    }

    @Override
    public String toString() {
        return ObjectUtils.reflectionToString(this);
    }
}

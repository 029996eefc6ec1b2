/*
 * Immutable path of name components: start from empty() and each append call returns a new
 * instance over a copied, longer array, with the component passed through StringUtils.toLowerCase.
 * Equality and hashing compare the arrays in order.
 */
package com.telteno.fspms.service.adrules;

import com.telteno.common.lang.StringUtils;

import java.util.Arrays;
import java.util.Objects;

public final class NamePath {

  private static final String[] EMPTY = new String[0];
  private final String[] components;

  public static NamePath empty() {
    return new NamePath(EMPTY);
  }

  private NamePath(String[] components) {
    this.components = components;
  }

  /**
   * Leaves this instance untouched, so a path can be shared and extended. A null component throws
   * NullPointerException.
   */
  public NamePath append(String component) {
    Objects.requireNonNull(component);
    String[] newComponents = new String[components.length + 1];
    System.arraycopy(components, 0, newComponents, 0, components.length);
    newComponents[components.length] = StringUtils.toLowerCase(component);
    return new NamePath(newComponents);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(components);
  }

  @Override
  public boolean equals(Object obj) {
    // Order matters, so a path of [a, b] is not equal to one of [b, a].
    return obj == this
      || (obj instanceof NamePath
      && Arrays.equals(((NamePath) obj).components, components));
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + Arrays.toString(components);
  }
}

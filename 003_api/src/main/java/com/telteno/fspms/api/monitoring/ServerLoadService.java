/*
 * Reports current server load as one of two states, NORMAL or OVERLOADED.
 */
package com.telteno.fspms.api.monitoring;

public interface ServerLoadService {

  Load load();

  enum Load {
    NORMAL, OVERLOADED
  }

}

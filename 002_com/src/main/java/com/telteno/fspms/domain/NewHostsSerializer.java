/*
 * Writes each domain built from the rows to an FObjectOutputStream as a flat list, ending with a
 * null marker once finish is called. Unlike the tree serializer, it writes no parent IDs and no
 * trailing count. finish also handles an empty result by writing only the marker.
 */
package com.telteno.fspms.domain;

import com.telteno.common.io.FObjectOutputStream;
import com.telteno.common.lang.CheckedExceptionWrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * {@link RowCallbackHandler} for creating an output stream with list of new hosts
 */
public class NewHostsSerializer extends DomainBuilder {
  private final FObjectOutputStream out;
  
  
  protected NewHostsSerializer(Map<Integer, String> idToOidMap, OutputStream out) {
    super(idToOidMap);
    
    try {
      this.out = new FObjectOutputStream(out);
    }
    catch (IOException e) {
      throw new CheckedExceptionWrapper(e);
    }
  }

  @Override
  protected void addCurrentDomain() {
    try {
      out.writeUnshared(currentDomain);
    }
    catch (IOException e) {
      throw new CheckedExceptionWrapper(e);
    }
  }
  
  void finish() {
    try {
      if (currentDomain != null) {
        addCurrentDomain();
      }
      out.writeUnshared((Object)null); // mark end of list
      out.finish();
    }
    catch (IOException e) {
      throw new CheckedExceptionWrapper(e);
    }
  }
}

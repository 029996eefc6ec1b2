/*
 * Supplies the names of the BackWeb channels to republish, read as a JSON list of strings from the
 * file named by the guts2ChannelsPath property. The file is read again on every call. Names are
 * returned only when OlderAuaVersionFeature reports older clients or this node is a proxy node.
 * Otherwise, and on any read or parse failure, the result is an empty list, and callers treat that
 * as nothing to publish.
 */
package com.telteno.fspms.service.guts2.republish;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.fspms.ProxyInstanceChecker;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class BackwebChannels {

  private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

  private final OlderAuaVersionFeature olderAuaUsage;

  @Value("${guts2ChannelsPath}")
  private String channelJsonPath;

  public BackwebChannels(OlderAuaVersionFeature olderAuaUsage) {
    this.olderAuaUsage = olderAuaUsage;
  }

  /**
   * Lets tests point the component at their own file instead of the injected property value.
   */
  @VisibleForTesting
  void setChannelJsonPath(String channelJsonPath) {
    this.channelJsonPath = channelJsonPath;
  }

  public List<String> getChannelNames() {
    boolean oldVersionsExist = olderAuaUsage.isUsed();

    // Both conditions must fail to skip the file: a proxy node reads the channels even when no old
    // clients exist.
    if (!oldVersionsExist && !ProxyInstanceChecker.isProxyNode()) {
      logger.debug("Do not provide BW channels because old version clients are not found");
      return Collections.emptyList();
    }

    try {
      return readBwChannelNames();
    } catch (IOException e) {
      logger.error("Failed to read names of backweb channels", e);
      return Collections.emptyList();
    }
  }

  private List<String> readBwChannelNames() throws IOException {
    byte[] bytes = Files.readAllBytes(Paths.get(channelJsonPath));
    try {
      return JsonUtils.fromJsonToListOfStrings(new String(bytes, StandardCharsets.UTF_8));
    } catch (JsonParseException | JsonMappingException e) {
      logger.error("Cannot parse required backweb channels", e);
      return Collections.emptyList();
    }
  }
}

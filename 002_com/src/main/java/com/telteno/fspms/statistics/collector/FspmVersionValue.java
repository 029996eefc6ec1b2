/*
 * Reports the version string that FscVersion derives for this class.
 */
package com.telteno.fspms.statistics.collector;

import com.telteno.common.lang.ClassUtils;
import com.telteno.commons.java.util.version.FscVersion;

public final class FspmVersionValue implements ItemValue {

    @Override
    public String getValue() {
        return FscVersion.versionOf(ClassUtils.thisClass()).toString();
    }

}

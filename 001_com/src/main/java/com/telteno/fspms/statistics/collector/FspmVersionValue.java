/*
 * Returns the FscVersion that versionOf derives for this class, rendered with toString.
 */
package com.telteno.fspms.statistics.collector;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.commons.java.util.version.FscVersion;

public final class FspmVersionValue implements ItemValue {

    @Override
    public String getValue() {
        return FscVersion.versionOf(ClassExtensionsKt.thisClass()).toString();
    }

}

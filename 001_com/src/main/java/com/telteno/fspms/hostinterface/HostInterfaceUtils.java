/*
 * Collects host identities from request parameters Identity0, Identity1 and so on, lowercased,
 * stopping at the first missing index.
 */
package com.telteno.fspms.hostinterface;

import com.telteno.common.lang.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class HostInterfaceUtils {

    public static List<String> getHostIdentities(Map<String, String> params) {
        List<String> identities = new ArrayList<>();
        int i = 0;
        while(true) {
            // Indexes must be consecutive. If Identity0 and Identity2 are present but Identity1 is
            // missing, only Identity0 is returned. Without Identity0, the list is empty.
            String name = "Identity" + i++;
            String identity = params.get(name);
            if(identity == null) {
                break;
            }
            identities.add(StringUtils.toLowerCase(identity));
        }
        return identities;
    }
}

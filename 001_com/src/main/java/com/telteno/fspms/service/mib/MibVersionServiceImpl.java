/*
 * Service entry point that passes the host-id set to MibVersionRepository inside a read-only
 * transaction, which overrides the class-level setting for this method.
 */
package com.telteno.fspms.service.mib;

import com.telteno.fspms.api.mib.MibVersionService;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("mibVersionService")
@Transactional
public class MibVersionServiceImpl implements MibVersionService {
    private final MibVersionRepository mibVersionRepository;

    public MibVersionServiceImpl(MibVersionRepository mibVersionRepository) {
        this.mibVersionRepository = mibVersionRepository;
    }

    @Override
    @Transactional(readOnly = true)
    public Map<Long, Map<String, Integer>> getHostsWithMibVersions(Set<Long> hostIds) {
        // A null set fails here with NullPointerException before any query runs.
        Objects.requireNonNull(hostIds);
        return mibVersionRepository.getMibVersions(hostIds);
    }
}

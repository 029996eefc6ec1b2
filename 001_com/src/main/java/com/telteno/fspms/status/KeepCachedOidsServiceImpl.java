/*
 * Keeps the set of OID ids whose status is to be cached, starting with HOST_PROPERTIES_OIDS and
 * growing through registerCachedOids. OID strings are turned into ids via the OID dictionary, and
 * callers read a live, unmodifiable view.
 */
package com.telteno.fspms.status;

import com.telteno.fspms.api.status.KeepCachedOidsService;
import com.telteno.fspms.oid.OidRepository;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.collections4.BidiMap;
import org.springframework.stereotype.Component;

@Component("keepCachedOidsService")
public class KeepCachedOidsServiceImpl implements KeepCachedOidsService {

	public static final Set<String> HOST_PROPERTIES_OIDS = // default for host_properties update
			ImmutableSet.of("1.3.6.1.4.1.2213.11.2.90.6", "1.3.6.1.4.1.2213.11.2.90.7",
					"1.3.6.1.4.1.2213.11.2.90.8", "1.3.6.1.4.1.2213.11.2.90.4", "1.3.6.1.4.1.2213.11.2.90.5",
					"1.3.6.1.4.1.2213.11.2.90.20", "1.3.6.1.4.1.2213.11.2.90.30");
	private final BidiMap<Integer, String> oidDictionary;
	/**
	 * Backed by ConcurrentHashMap, which rejects null, so every registered OID must be in the
	 * dictionary or the null from getKey makes the add throw NullPointerException.
	 */
	private final Set<Integer> cachedStatusOidIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
	private final Set<Integer> unmodifiableCachedStatusOidIds = Collections.unmodifiableSet(cachedStatusOidIds);


	public KeepCachedOidsServiceImpl(OidRepository oidRepository) {
		this.oidDictionary = oidRepository.getOidDictionary();
		registerCachedOids(HOST_PROPERTIES_OIDS);
	}

	/**
	 * The collector's supplier returns the shared set, so ids are added to it in place and
	 * duplicates have no effect.
	 */
	public void registerCachedOids(Set<String> oids) {
		oids
				.stream()
				.map(oidDictionary::getKey)
				.collect(Collectors.toCollection(() -> cachedStatusOidIds));
	}

	@Override
	public Set<Integer> getCachedStatusOidIds() {
		return unmodifiableCachedStatusOidIds;
	}
}

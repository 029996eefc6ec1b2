/*
 * Presents a domain's effective policies as PolicySetting objects, restrictions and tables,
 * falling back to default settings for anything the domain does not hold. getSetting merges the
 * stored value, inherited value and lock flag with defaults, resolves the restriction and
 * validates the value against it. For oids in ACTIVE_PROFILE_TO_TABLE_OID_CACHE, the restriction
 * is a choice list built from profiles stored as rows of a related table. getTable builds that
 * table by merging default JSON rows with the domain's own rows. Settings, tables and restrictions
 * are each kept per oid in plain HashMaps, so a value read once is returned unchanged by later
 * calls on the same wrapper.
 */
package com.telteno.fspms.api.policy;

import NortaZo.TelteNo.policy.impl.PolicyRestriction;
import NortaZo.TelteNo.policy.impl.SnmpString;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.fspms.api.appcontrol.AppControlProfile;
import com.telteno.fspms.api.ess.MatchListTemplate;
import com.telteno.fspms.api.ess.NotificationTemplate;
import com.telteno.fspms.api.firewall.FirewallProfile;
import com.telteno.fspms.api.mib.MibsBuilder;
import com.telteno.fspms.api.mib.ess.exchange.ExchangeGeneralKeysKt;
import com.telteno.fspms.api.policy.profiles.Profile;
import com.telteno.fspms.api.settings.schema.DefaultSetting;
import com.telteno.fspms.api.settings.schema.DefaultSettings;
import com.telteno.fspms.api.settings.schema.SchemaService;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kotlin.Pair;

public class CosmosEffectivePoliciesWrapper extends EffectivePoliciesWrapper {

    /**
     * Maps an oid that selects an active profile to the table oid holding the profiles and the
     * class each row is parsed into; the map is built once when the class loads.
     */
    public static final Map<String, Pair<String, Class<? extends Profile>>> ACTIVE_PROFILE_TO_TABLE_OID_CACHE = fillProfileOidCache();

    /**
     * Both firewall current-profile oids share one profile table. If an oid is in both Exchange
     * lists, the later put wins and it maps to the match-list table.
     */
    private static Map<String, Pair<String, Class<? extends Profile>>> fillProfileOidCache() {
        final Map<String, Pair<String, Class<? extends Profile>>> cache = new HashMap<>();
        cache.put("windows.firewall.current_profile_name", new Pair<>("windows.firewall.profiles", FirewallProfile.class));
        cache.put("windows.firewall.current_profile_name_server", new Pair<>("windows.firewall.profiles", FirewallProfile.class));
        cache.put("windows.application_control.active_profile", new Pair<>("windows.application_control.profiles", AppControlProfile.class));
        ExchangeGeneralKeysKt.getSETTINGS_USING_TEMPLATES()
                .forEach(oid -> cache.put(oid, new Pair<>("windows.microsoft.exchange.general.message_templates", NotificationTemplate.class)));
        ExchangeGeneralKeysKt.getMATCH_LIST_TEMPLATE_SETTINGS()
                .forEach(oid -> cache.put(oid, new Pair<>("windows.microsoft.exchange.general.match_lists", MatchListTemplate.class)));
        return cache;
    }

    /**
     * The domain's stored policies; every lookup here consults it first and falls back to
     * defaultSettings.
     */
    private final DomainPolicies delegate;
    private final DefaultSettings defaultSettings;

    public CosmosEffectivePoliciesWrapper(EffectivePolicies effectivePolicies, SchemaService schemaService) {
        this(effectivePolicies, schemaService.getLocalizedDefaultSettings());
    }

    public CosmosEffectivePoliciesWrapper(EffectivePolicies effectivePolicies, DefaultSettings defaultSettings) {
        super(effectivePolicies);
        this.delegate = effectivePolicies.getDomainPolicies();
        this.defaultSettings = defaultSettings;
    }

    /**
     * Filled lazily by computeIfAbsent on first access to each oid.
     */
    private final transient Map<String, PolicySetting> policySettingCache = new HashMap<>();
    private final transient Map<String, Map<String, List<String>>> policyTableCache = new HashMap<>();
    private final transient Map<String, PolicyRestriction> policyRestrictionCache = new HashMap<>();

    public PolicySetting getSetting(String oid) {
        // The default value is the default node's text, or "" when no default exists. Value,
        // inherited value and lock flag each fall back to their defaults only when the domain
        // returns null. Validation checks the resolved value against the resolved restriction.
        return policySettingCache.computeIfAbsent(oid, k -> {
            DefaultSetting defaultSetting = defaultSettings.get(oid);
            String defaultValue = defaultSetting.isPresent() ? defaultSetting.getNode().asText() : "";
            String value = getValue(oid, defaultValue);
            PolicyRestriction policyRestriction = getRestriction(oid);
            String inheritedValue = getInheritedValue(oid, defaultValue);
            boolean lockedOnClient = isLockedOnClient(oid, defaultSetting.isLockedOnClient());
            PolicyValidationResult validationResult = PolicyUtils.validateValueAndRestrictions(defaultSetting.getType(), value, policyRestriction);
            return PolicySetting.Builder.policySetting()
                    .oid(oid)
                    .changed(delegate.isSettingChanged(oid))
                    .lockedOnClient(lockedOnClient)
                    .lockedOnClientInherited(delegate.isLockedOnClientInherited(oid))
                    .lockedOnClientChanged(delegate.isLockedOnClientChanged(oid))
                    .type(PolicySettingType.resolveSettingType(policyRestriction, defaultSetting.getType().getSnmpType(), oid, false))
                    .choices(MibsBuilder.getChoices(policyRestriction))
                    .range(MibsBuilder.getRange(policyRestriction))
                    .value(value)
                    .inheritedValue(inheritedValue)
                    .valueInherited(delegate.isSettingInherited(oid))
                    .validationResult(validationResult)
                    .build();
        });
    }

    /**
     * Only null falls back: if the delegate returns null and the default is "1", the result is
     * "1", while an empty stored string is kept as is.
     */
    private String getValue(String oid, String defaultValue) {
        String value = delegate.getSettingValue(oid);
        return value == null ? defaultValue : value;
    }

    private String getInheritedValue(String oid, String defaultValue) {
        String value = delegate.getInheritedValue(oid);
        return value == null ? defaultValue : value;
    }

    /**
     * A null Boolean means no domain-level lock, so the default setting's flag applies.
     */
    private boolean isLockedOnClient(String oid, boolean isLockedOnClient) {
        Boolean value = delegate.getLockedOnClient(oid);
        return value == null ? isLockedOnClient : value;
    }

    public PolicyRestriction getRestriction(String oid) {
        // For example, "windows.application_control.active_profile" gets choices built from the
        // "windows.application_control.profiles" rows, parsed as AppControlProfile; oids not in
        // the map use the default setting's restriction.
        return policyRestrictionCache.computeIfAbsent(oid, policyOid ->
                Optional.ofNullable(ACTIVE_PROFILE_TO_TABLE_OID_CACHE.get(policyOid))
                        .map(tableOidToClass -> getPolicyChoice(tableOidToClass.getFirst(), tableOidToClass.getSecond(), policyOid))
                        .orElseGet(() -> defaultSettings.get(oid).getRestriction()));
    }

    private <T extends Profile> PolicyRestriction getPolicyChoice(String tableOid, Class<T> profileClass, String oid) {
        // Reads the first column of each row as JSON for the profile class and drops rows that do
        // not parse. It keeps only profiles applicable to the oid and sorts them by lowercased
        // name, then turns each into an SnmpString of id and name.
        return new NortaZo.TelteNo.policy.impl.PolicyChoice(getTable(tableOid).values().stream()
                .map(table -> table.get(0))
                .map(column -> JsonUtils.fromJsonQuietly(column, profileClass))
                .filter(Objects::nonNull)
                .filter(profile -> profile.isApplicableFor(oid))
                .sorted(Comparator.comparing(profile -> StringUtils.toLowerCase(profile.getName())))
                .map(profile -> new SnmpString(profile.getId(), null, profile.getName()))
                .toArray(SnmpString[]::new),
                false);
    }

    /**
     * Not cached: each call goes straight to the effective policies.
     */
    public PolicyItem<SettingNote> getSettingNote(String oid) {
       return effectivePolicies.getSettingNote(oid);
    }

    /**
     * Keys rows by PolicyTableRow.getPolicyRowId of their id, each holding a one-element list with
     * the row's JSON text. A row without "id" gets oid + "." + (index + 1), written into the node
     * itself; for example, the second row of table "t" becomes "t.2". A non-array node yields an
     * empty map.
     */
    public static Map<String, List<String>> jsonNodeToTableRows(JsonNode node, String oid) {
        Map<String, List<String>> table = new HashMap<>();
        if (node.isArray()) {
            ArrayNode arrayNode = (ArrayNode) node;
            for (int i = 0; i < arrayNode.size(); i++) {
                ObjectNode tableRow = (ObjectNode) arrayNode.get(i);
                int rowNum = i + 1;
                String id = Optional.ofNullable(tableRow.get("id")).map(JsonNode::asText)
                        .orElseGet(() -> {
                            String newId = oid + "." + rowNum;
                            tableRow.put("id", newId);
                            return newId;
                        });
                // Rows sharing an id collapse to the last one; the HashMap also drops the array
                // order.
                table.put(PolicyTableRow.getPolicyRowId(id), Collections.singletonList(tableRow.toString()));
            }
        }
        return table;
    }

    public Map<String, List<String>> getTable(String oid) {
        // Default rows go in first, then the domain's rows via putAll, so a domain row with the
        // same row id replaces the default one. A null from the delegate adds nothing.
        return policyTableCache.computeIfAbsent(oid, key -> {
            Map<String, List<String>> table = new LinkedHashMap<>();
            DefaultSetting defaultSetting = defaultSettings.get(oid);
            if (defaultSetting.isPresent()) {
                table.putAll(jsonNodeToTableRows(defaultSetting.getNode(), oid));
            }
            Optional<Map<String, List<String>>> tableRows = Optional.ofNullable(delegate.getTableRows(oid));
            tableRows.ifPresent(table::putAll);
            return table;
        });
    }

    /**
     * Returns the same object held in delegate.
     */
    public DomainPolicies getDomainPolicies() {
        return effectivePolicies.getDomainPolicies();
    }
}

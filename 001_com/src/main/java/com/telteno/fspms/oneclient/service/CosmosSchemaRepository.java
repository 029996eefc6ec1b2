/*
 * Keeps versioned JSON resources in the cosmos_schema table, one current row per resource type.
 * updateCosmosResource minifies the incoming JSON and compares the requested version with the
 * highest stored one from getMaxVersion. It then inserts a first row, overwrites that row in
 * place, or writes nothing. loadSchema reads the newest body of each type and builds a
 * CosmosSchema only when both required types exist.
 */
package com.telteno.fspms.oneclient.service;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.telteno.common.io.ByteArray;
import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.EntityKt;
import com.telteno.common.lang.StringUtils;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.oneclient.service.CosmosSchemaResourceLoader.CosmosResourceType;
import com.google.common.annotations.VisibleForTesting;

import java.io.InputStream;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * MANDATORY propagation makes Spring throw when a method is called outside an existing
 * transaction, rather than open one.
 */
@Repository
@Transactional(propagation = Propagation.MANDATORY)
public class CosmosSchemaRepository {
    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    private final DbOperations dbOperations;

    public CosmosSchemaRepository(DbOperations dbOperations) {
        this.dbOperations = dbOperations;
    }

    /**
     * Loads the latest stored cosmos resource of each resource type.
     *
     * @return {@link CosmosSchema} built from the {@link CosmosResourceType#SAFE_COSMOS} and
     * {@link CosmosResourceType#VIRTUAL_SETTINGS} resources, or {@link CosmosSchema#EMPTY} if either is missing
     */
    public CosmosSchema loadSchema() {
        // Local holder that pairs each row's type with its body, so the stream can key the map by
        // type.
        class CosmosResource {
            private final CosmosResourceType resourceType;
            private final byte[] body;

            private CosmosResource(CosmosResourceType resourceType, byte[] body) {
                this.resourceType = resourceType;
                this.body = body;
            }
        }

        // The subquery takes each type's max(version) in the database's ordering of that column,
        // and the join keeps the rows that carry it. Two rows of one type sharing that version
        // would make Collectors.toMap throw IllegalStateException.
        Map<CosmosResourceType, byte[]> resources = dbOperations.query(
                "SELECT cs.resource_type, body\n" +
                        "FROM cosmos_schema cs\n" +
                        "       INNER JOIN (SELECT resource_type, max(version) as max_version FROM cosmos_schema group by resource_type) filter\n" +
                        "         ON cs.resource_type = filter.resource_type AND version = filter.max_version",
                (rs, rowNum) -> new CosmosResource(
                        EntityKt.resolveEnum(rs.getString("resource_type"), CosmosResourceType.class),
                        rs.getBytes("body")
                )
        ).stream().collect(Collectors.toMap(cosmosResource -> cosmosResource.resourceType, cosmosResource -> cosmosResource.body));

        if (resources.containsKey(CosmosResourceType.SAFE_COSMOS) && resources.containsKey(CosmosResourceType.VIRTUAL_SETTINGS)) {
            return new CosmosSchema(resources.get(CosmosResourceType.SAFE_COSMOS), resources.get(CosmosResourceType.VIRTUAL_SETTINGS));
        } else {
            return CosmosSchema.EMPTY;
        }
    }


    public boolean updateCosmosResource(CosmosSchemaVersion schemaVersion, InputStream schemaStream, CosmosResourceType resourceType) {
        Objects.requireNonNull(schemaVersion);
        Objects.requireNonNull(schemaStream);

        // When the JSON is invalid, minifyJson is empty and the method returns false without
        // touching the table. The minified bytes are written, not the original stream.
        return minifyJson(schemaStream).map(schemaBytes -> {
            InputStream minifiedSchemaStream = new ByteArray(schemaBytes).getInputStream();
            final var oldVersion = getMaxVersion(resourceType);

            if (oldVersion.isEmpty()) {
                // The normalized toString form is stored, so a requested "1.05" is written as
                // "1.5".
                dbOperations.update(
                        "INSERT INTO cosmos_schema (version, body, resource_type) VALUES (?, ?, ?)",
                        schemaVersion.toString(),
                        minifiedSchemaStream,
                        resourceType.getId()
                );
                logger.info("Imported cosmos schema version=\"{}\"", schemaVersion);
                return true;
            } else if (schemaVersion.compareTo(oldVersion.get()) > 0) {
                // Overwrites the highest-versioned row by its id, so the type keeps its row
                // instead of gaining one. For example, stored 2.3 and requested 2.10 compare minor
                // 10 > 3 and the row is replaced; a requested 2.3 compares equal and returns
                // false.
                dbOperations.update(
                        "UPDATE cosmos_schema SET version = ?, body = ? WHERE id = ? AND resource_type = ?",
                        schemaVersion.toString(),
                        minifiedSchemaStream,
                        oldVersion.get().getId(),
                        resourceType.getId()
                );
                logger.info("Updated cosmos schema to version=\"{}\"", schemaVersion);
                return true;
            } else {
                return false;
            }
        }).orElse(false);
    }

    @VisibleForTesting
    Optional<CosmosSchemaVersion> getMaxVersion(CosmosResourceType resourceType) {
        // Versions are compared after parsing into CosmosSchemaVersion, not in SQL. A stored
        // version that does not fit its pattern throws IllegalArgumentException here, and no rows
        // give an empty Optional.
        return dbOperations.query(
                "SELECT id, version FROM cosmos_schema WHERE resource_type=?",
                (rs, rowNum) -> new CosmosSchemaVersion(rs.getString("version"), rs.getLong("id")),
                resourceType.getId()
        ).stream()
                .max(Comparator.naturalOrder());
    }

    private Optional<byte[]> minifyJson(InputStream jsonStream) {
        try {
            // Parsing into a generic Object and serializing it back drops the input's formatting;
            // the result is encoded as UTF-8.
            Object schema = JsonUtils.fromJson(jsonStream, Object.class);
            return Optional.of(StringUtils.getUtf8Bytes(JsonUtils.toJson(schema)));
        } catch (JsonParseException | JsonMappingException e) {
            logger.error("InputStream has invalid JSON format", e);
            return Optional.empty();
        }
    }
}

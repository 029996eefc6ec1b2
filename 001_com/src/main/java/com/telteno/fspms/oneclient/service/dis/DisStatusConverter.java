/*
 * Flattens a DisStatus object graph into OID-keyed data by reflection. Fields annotated with Oid
 * become scalar values or, when array-typed, tables whose cells are ordered by the Column
 * annotation on the element type's fields. Fields annotated with JsonProperty are walked
 * recursively, so nested objects add their own Oid fields. extractInstruction separately resolves
 * each done remote action to a CommandInstruction and lets it append rows. Both maps come from the
 * caller and are filled in place, and extractData replaces whole tables, so running it after
 * extractInstruction would overwrite a table under any OID that both produce.
 */
package com.telteno.fspms.oneclient.service.dis;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.EntityKt;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisStatusConverter {
    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    private static void doExtractData(Object o,
                               Map<String, String> oidToValueMap, Map<String, List<String[]>> oidToTableMap) {
        // Only fields declared on the runtime class itself are seen, not inherited ones. Null or
        // unreadable fields are skipped entirely, including recursion into them.
        Arrays.stream(o.getClass().getDeclaredFields()).filter(field -> null != getFieldValue(field, o))
                .forEach(field -> {
            Object value = getFieldValue(field, o);
            if (field.isAnnotationPresent(Oid.class)) {
                Oid oid = field.getAnnotation(Oid.class);
                Class<?> type = field.getType();
                if (type.isArray()) {
                    // The highest Column index sizes each row, and -1 when no field has one gives
                    // zero-length rows.
                    int lastColumn = Arrays.stream(type.getComponentType().getDeclaredFields())
                            .filter(fld -> fld.isAnnotationPresent(Column.class))
                            .mapToInt(fld -> fld.getAnnotation(Column.class).value()).max().orElse(-1);
                    // Example: columns 0 and 2 give a three-slot array whose middle slot stays
                    // null, and that cell reads as "".
                    Field[] columnFields = new Field[lastColumn + 1];
                    Arrays.stream(type.getComponentType().getDeclaredFields())
                            .filter(fld -> fld.isAnnotationPresent(Column.class))
                            .forEach(fld -> columnFields[fld.getAnnotation(Column.class).value()] = fld);
                    List<String[]> rows = Arrays.stream((Object[]) value)
                            .map(row ->
                                    Arrays.stream(columnFields).map(fld -> {
                                        Object cell = getFieldValue(fld, row);
                                        // Null cells become empty strings, so every row has
                                        // exactly lastColumn + 1 cells.
                                        return null != cell ? cell.toString() : "";
                                    }).toArray(String[]::new)
                            ).collect(Collectors.toList());
                    // Replaces any table already stored under this OID.
                    oidToTableMap.put(oid.value(), rows);
                } else {
                    oidToValueMap.put(oid.value(), value.toString());
                }
            }
            // A field carrying both annotations is recorded and also descended into.
            if (field.isAnnotationPresent(JsonProperty.class)) {
                doExtractData(value, oidToValueMap, oidToTableMap);
            }
        });
    }

    /**
     * A null field, meaning a gap in the column array, yields null. No setAccessible call is made,
     * so fields this class cannot access also read as null.
     */
    private static Object getFieldValue(Field field, Object source) {
        try {
            return field != null ? field.get(source) : null;
        } catch (IllegalAccessException e) {
            // an inaccessible field is treated as having no value
        }
        return null;
    }

    public void extractData(DisStatus status, Map<String, String> oidToValueMap, Map<String, List<String[]>> oidToTableMap) {
        doExtractData(status, oidToValueMap, oidToTableMap);
    }

    public void extractInstruction(DisStatus status, Map<String, List<String[]>> oidToTableMap) {
        // A null action map adds nothing.
        if (status.doneRemoteActions != null) {
            status.doneRemoteActions.forEach((id, doneAction) -> {
                try {
                    // A failure to resolve is caught below, logged and skipped, so one unknown
                    // instruction doesn't stop the remaining actions.
                    CommandInstruction commandInstruction = EntityKt.resolveEnumIgnoreCase(doneAction.getInstruction(), CommandInstruction.class);
                    commandInstruction.map(doneAction, oidToTableMap);
                } catch (IllegalArgumentException e) {
                    logger.warn("Unexpected instruction [" + doneAction.getInstruction() + "] in status");
                }
            });
        }
    }
}

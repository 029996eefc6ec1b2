package com.telteno.fspms.oneclient.service.dis;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Runtime retention is required because DisStatusConverter reads this annotation by reflection
 * when extracting data.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Oid {
    /**
     * Key under which the field's value or table rows are stored.
     */
    String value();

}

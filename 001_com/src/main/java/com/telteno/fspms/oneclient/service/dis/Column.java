/*
 * Marks a field with its zero-based cell index in table rows.
 */
package com.telteno.fspms.oneclient.service.dis;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    int value();

}

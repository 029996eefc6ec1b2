/*
 * File generator whose validity is a DBValidity; two DBValidity instances always compare as valid.
 */
package com.telteno.fspmwr.pages;

import org.apache.cocoon.generation.FileGenerator;
import org.apache.excalibur.source.SourceValidity;

public class PageGenerator extends FileGenerator {

    public SourceValidity getValidity() {
        // Database source validity.
        return new DBValidity();
    }

}

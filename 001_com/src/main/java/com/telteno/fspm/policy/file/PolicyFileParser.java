package com.telteno.fspm.policy.file;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a policy file and passes its content to a PolicyFileBuilder.
 */
public interface PolicyFileParser {

    void parse(InputStream in, PolicyFileBuilder builder) throws IOException, PolicyFileParsingException;
}

package com.telteno.commons.java.exec;

import org.apache.commons.exec.LogOutputStream;
import org.slf4j.Logger;

/**
 * Logs every line of process output at info level.
 */
public class Slf4jLogOutputStream extends LogOutputStream {

    private final Logger logger;

    public Slf4jLogOutputStream(Logger logger) {
        this.logger = logger;
    }

    @Override
    protected void processLine(String line, int logLevel) {
        // logLevel is ignored; every line is logged at info.
        logger.info(line);
    }
}

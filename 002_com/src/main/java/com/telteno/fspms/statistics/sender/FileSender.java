/*
 * A Sender that writes to a known local file and exposes it.
 */
package com.telteno.fspms.statistics.sender;

import java.io.File;

public interface FileSender extends Sender {

	File getFile();

}

package com.telteno.fspms.statistics.sender;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Two-step sending: write to the stream, then finish to deliver.
 */
public interface Sender {

	/**
	 * May create and initialize required resources if needed. After that opens
	 * and returns a writable stream.
	 *
	 * After successful execution of this method finishSending() method must
	 * also be called. If any exceptions happen then finishSending() must not be
	 * called.
	 *
	 * @return stream to write the data that has to be sent to.
	 */
	OutputStream startSending() throws IOException;

	/**
	 * Closes the stream and sends its contents.
	 */
	void finishSending() throws IOException;

}

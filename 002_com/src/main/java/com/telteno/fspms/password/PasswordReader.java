package com.telteno.fspms.password;

import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.Base64Decoder;
import com.telteno.common.util.Base64FormatException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/** Reads the new password from an input stream */
final class PasswordReader {
    private final InputStream inputStream;
    private final boolean base64Decode;

    /** Constructor
     *
     * @param in - The input stream to read the password from
     * @param base64Decode If true, decodes the password read from the stream from Base64
     */
    PasswordReader(final InputStream in, final boolean base64Decode) {
        this.inputStream = in;
        this.base64Decode = base64Decode;
    }

    /**
     * Only the first line of the stream is the password. A read failure or bad Base64 gives null
     * instead of an exception, so callers must handle a null password.
     */
    public String readPassword() throws IOException {
    	String pwd;
    	
    	try {
    		// Decoding as UTF-8 keeps non-ASCII passwords intact regardless of the platform
    		// default charset.
    		final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
    		pwd = reader.readLine();
    		if (base64Decode) {
    			pwd = StringUtils.getUtf8String(Base64Decoder.decodeFromBase64(pwd));
    		}
    		
    	} catch (IOException e) {
    		pwd = null;
    	} catch (Base64FormatException e) {
    		System.out.println("Cannot read password: " + e);
    		pwd = null;
    	}
    	
    	return pwd;
    }
}

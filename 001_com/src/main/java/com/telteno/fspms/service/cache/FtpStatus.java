/*
 * Maps the first digit of an FTP reply code, given as an ASCII byte, to completion, intermediate
 * or negative.
 */
package com.telteno.fspms.service.cache;

enum FtpStatus {

    POSITIVE_COMPLETION, POSITIVE_INTERMEDIATE, NEGATIVE;

    static FtpStatus fromStatusCodeFirstDigit(byte firstDigit) {
        switch (firstDigit) {
            case '2':
                return POSITIVE_COMPLETION;
            case '3':
                return POSITIVE_INTERMEDIATE;
            default:
                return NEGATIVE;
        }
    }

}

/*
 * Supplies serial numbers by taking the next value of the SERIAL_NUMBER database sequence through
 * the sequence repository; nothing is cached here, so each call goes to the repository and uses up
 * one value.
 */
package com.telteno.fspms.service.serial;

import com.telteno.fspms.api.serial.SerialNumberService;
import com.telteno.fspms.service.db.SequenceRepository;

import javax.inject.Named;

import org.springframework.stereotype.Service;

/**
 * Returns a next value from a DB sequence.
 */
@Named("serialNumberService")
@Service
public final class SerialNumberServiceImpl implements SerialNumberService {

    private final SequenceRepository sequenceRepository;

    public SerialNumberServiceImpl(SequenceRepository sequenceRepository) {
        this.sequenceRepository = sequenceRepository;
    }

    @Override public long getNextSerialNumber() {
        return sequenceRepository.next(SequenceRepository.Sequence.SERIAL_NUMBER);
    }
}

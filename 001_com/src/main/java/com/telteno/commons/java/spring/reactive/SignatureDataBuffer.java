/*
 * Tees writes: each write overload feeds the bytes to a java.security.Signature before passing
 * them on to the wrapped buffer, so a later sign() covers what was written. Signature failures
 * surface as IllegalStateException. Byte-array and text writes funnel into write(byte[], int,
 * int), and the output stream view routes into the same methods, so bytes written through it are
 * signed too. Reading goes to the delegate through DataBufferWrapper.
 */
package com.telteno.commons.java.spring.reactive;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.Signature;
import java.security.SignatureException;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferWrapper;

/**
 * Passes every written byte to the wrapped buffer and also into the signature (which must be
 * initialized for signing), so the signature covers exactly the written content.
 */
public class SignatureDataBuffer extends DataBufferWrapper {

    private final Signature signature;

    public SignatureDataBuffer(DataBuffer delegate, Signature signature) {
        super(delegate);
        this.signature = signature;
    }

    @Override
    public DataBuffer write(byte b) {
        try {
            // The signature is updated before the delegate write, so if signing fails the byte is
            // not written either.
            signature.update(b);
        } catch (SignatureException e) {
            throw new IllegalStateException(e);
        }
        dataBuffer().write(b);
        return this;
    }

    @Override
    public DataBuffer write(byte[] source) {
        return write(source, 0, source.length);
    }

    @Override
    public DataBuffer write(byte[] source, int offset, int length) {
        try {
            signature.update(source, offset, length);
        } catch (SignatureException e) {
            throw new IllegalStateException(e);
        }
        dataBuffer().write(source, offset, length);
        return this;
    }

    @Override
    public DataBuffer write(DataBuffer... buffers) {
        for (DataBuffer buffer : buffers) {
            // asByteBuffer gives a view with its own position, so update consumes only that view
            // and the source's read position is still intact when the delegate copies it below.
            update(buffer.asByteBuffer());
        }
        dataBuffer().write(buffers);
        return this;
    }

    @Override
    public DataBuffer write(ByteBuffer... buffers) {
        for (ByteBuffer buffer : buffers) {
            // duplicate keeps the caller's position, because signature.update(ByteBuffer) advances
            // the position to the limit; without the copy, the delegate would find nothing left to
            // write.
            update(buffer.duplicate());
        }
        dataBuffer().write(buffers);
        return this;
    }

    @Override
    public DataBuffer write(CharSequence charSequence, Charset charset) {
        // Encoding once here means the signed bytes and the written bytes are the same array.
        return write(charSequence.toString().getBytes(charset));
    }

    @Override
    public OutputStream asOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) {
                // OutputStream.write(int) carries the byte in the low eight bits, which the cast
                // keeps.
                SignatureDataBuffer.this.write((byte) b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                SignatureDataBuffer.this.write(b, off, len);
            }
        };
    }

    private void update(ByteBuffer data) {
        try {
            signature.update(data);
        } catch (SignatureException e) {
            throw new IllegalStateException(e);
        }
    }
}

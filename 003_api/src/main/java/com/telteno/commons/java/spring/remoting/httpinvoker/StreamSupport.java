package com.telteno.commons.java.spring.remoting.httpinvoker;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Optional;
import java.util.function.Function;

import org.springframework.remoting.support.RemoteInvocationResult;

/**
 * Stream arguments of remote calls. Neither InputStream nor OutputStream is serializable, so the
 * client replaces them in the invocation:
 * <ul>
 * <li>an InputStream by an {@link InputStreamArgument} that carries the stream's bytes;</li>
 * <li>the first OutputStream by an {@link OutputStreamArgument}; the server then answers with a
 * {@link StreamedResult}, which is serialized while the method runs: first the bytes the method
 * writes, in chunks, then the real result. On the client the chunks go straight into the caller's
 * stream while the response is deserialized.</li>
 * </ul>
 * Chunks are an int length followed by that many bytes; a negative length ends the data.
 * Optional, not serializable either, crosses as an {@link OptionalValue}, as argument and as result.
 */
final class StreamSupport {

    private static final int CHUNK_SIZE = 8192;

    static final class OutputStreamArgument implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    static final class OptionalValue implements Serializable {
        private static final long serialVersionUID = 1L;

        private final Object value;

        OptionalValue(Optional<?> optional) {
            this.value = optional.orElse(null);
        }

        Optional<Object> toOptional() {
            return Optional.ofNullable(value);
        }
    }

    static final class InputStreamArgument implements Serializable {
        private static final long serialVersionUID = 1L;

        /** Client side: read when the invocation is serialized. */
        private final transient InputStream source;
        /** Server side: the received bytes. */
        private transient byte[] content;

        InputStreamArgument(InputStream source) {
            this.source = source;
        }

        InputStream toInputStream() {
            return new ByteArrayInputStream(content);
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            byte[] buffer = new byte[CHUNK_SIZE];
            for (int n = source.read(buffer); n != -1; n = source.read(buffer)) {
                if (n > 0) {
                    out.writeInt(n);
                    out.write(buffer, 0, n);
                }
            }
            out.writeInt(-1);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            readChunks(in, received);
            content = received.toByteArray();
        }
    }

    static final class StreamedResult implements Serializable {
        private static final long serialVersionUID = 1L;

        /** Client side: the caller's OutputStream of the call whose response is being read. */
        private static final ThreadLocal<OutputStream> TARGET = new ThreadLocal<>();

        /** Server side: runs the method with the given stream and returns its result. */
        private final transient Function<OutputStream, RemoteInvocationResult> invocation;
        /** Client side: the method's result, read after the streamed data. */
        private transient RemoteInvocationResult result;

        StreamedResult(Function<OutputStream, RemoteInvocationResult> invocation) {
            this.invocation = invocation;
        }

        RemoteInvocationResult getResult() {
            return result;
        }

        /**
         * Sets where the data of StreamedResults deserialized by this thread goes; returns the
         * previous target, to be restored with this method after the call.
         */
        static OutputStream setTarget(OutputStream target) {
            OutputStream previous = TARGET.get();
            if (target != null) {
                TARGET.set(target);
            } else {
                TARGET.remove();
            }
            return previous;
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            ChunkOutputStream chunks = new ChunkOutputStream(out);
            BufferedOutputStream stream = new BufferedOutputStream(chunks, CHUNK_SIZE);
            RemoteInvocationResult invocationResult = invocation.apply(stream);
            stream.flush();
            out.writeInt(-1);
            out.writeObject(invocationResult);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            OutputStream target = TARGET.get();
            if (target == null) {
                throw new IOException("No target stream for the streamed result of a remote call");
            }
            readChunks(in, target);
            result = (RemoteInvocationResult) in.readObject();
        }
    }

    /**
     * Writes every block it gets as one chunk; closing does not close the underlying stream.
     */
    private static final class ChunkOutputStream extends OutputStream {
        private final DataOutput out;

        ChunkOutputStream(DataOutput out) {
            this.out = out;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (len > 0) {
                out.writeInt(len);
                out.write(b, off, len);
            }
        }
    }

    private static void readChunks(DataInput in, OutputStream target) throws IOException {
        byte[] buffer = new byte[CHUNK_SIZE];
        for (int length = in.readInt(); length >= 0; length = in.readInt()) {
            while (length > 0) {
                int n = Math.min(length, buffer.length);
                in.readFully(buffer, 0, n);
                target.write(buffer, 0, n);
                length -= n;
            }
        }
    }

    private StreamSupport() {
    }
}

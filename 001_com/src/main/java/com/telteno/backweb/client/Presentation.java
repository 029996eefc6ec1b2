package com.telteno.backweb.client;

import java.util.Objects;

/**
 * A presentation (infopak) published on the Backweb server, as listed for this client.
 */
public final class Presentation {
    private final long prsId;
    private final String prsCookie;
    private final int blockSize;

    public Presentation(long prsId, String prsCookie, int blockSize) {
        this.prsId = prsId;
        this.prsCookie = prsCookie;
        this.blockSize = blockSize;
    }

    public long getPrsId() {
        return prsId;
    }

    /** Grants access to the presentation's files. */
    public String getPrsCookie() {
        return prsCookie;
    }

    /** Size of the blocks the presentation's files are transferred in. */
    public int getBlockSize() {
        return blockSize;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Presentation that = (Presentation) o;
        // Equality and hash use all three fields. The same id listed with another cookie or block
        // size is a separate set entry.
        return prsId == that.prsId && blockSize == that.blockSize && Objects.equals(prsCookie, that.prsCookie);
    }

    @Override
    public int hashCode() {
        return Objects.hash(prsId, prsCookie, blockSize);
    }

    @Override
    public String toString() {
        return "Presentation{prsId=" + prsId + ", prsCookie=" + prsCookie + ", blockSize=" + blockSize + "}";
    }
}

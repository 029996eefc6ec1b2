/*
 * Reads a jar stream entry by entry, hashing each file entry's body with SHA-1 as it passes and
 * keeping the manifest and this signer's .sf and .dfs files whole, then checks everything in
 * verifySignature. Callers move through entries with getNextEntry, may read
 * getCurrentEntryInputStream or ask getCurrentEntryDigest, and finish with verifySignature, which
 * drains what is left. The shared digest, the map of entry digests and the kept files are filled
 * by getNextEntry and finishCurrentEntry and read by verifySignature.
 */
package com.telteno.common.util.jar;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Verifies jars signed in the FSC way while they are read as a stream. A signer "name" adds
 * META-INF/name.sf and META-INF/name.dfs: the manifest lists each entry as "Name: entry" and
 * "SHA-Digest: Base64 SHA-1 of the body", the .sf file lists the Base64 SHA-1 of each manifest
 * section the same way, and the .dfs file is the plain signature of the .sf bytes made with the
 * signer's key (SHA1withDSA for a DSA key). Every entry except the manifest and the .sf and .dfs
 * files must be signed.
 */
public class FscSignedJarVerifier implements JarVerifier {

    /**
     * Entry names are compared in lower case, so any case of the manifest name matches.
     */
    private static final String MANIFEST_NAME = "meta-inf/manifest.mf";
    private static final int BUFFER_SIZE = 8192;

    /**
     * Every entry stream reads through this one zip stream, so only the current entry can be read.
     */
    private final ZipInputStream zip;
    private final String signerName;
    /**
     * Lower-case names of this signer's files; for signerName "admin" they are "meta-inf/admin.sf"
     * and "meta-inf/admin.dfs".
     */
    private final String signatureFileName;
    private final String signatureName;
    private final PublicKey publicKey;
    private final boolean unsignedAllowed;
    /**
     * One digest for all entries: getNextEntry resets it before a new body, and digest() in
     * finishCurrentEntry reads and resets it.
     */
    private final MessageDigest digest = newSha1Digest();
    /**
     * Base64 body digest per file entry name as stored in the jar, in read order; directories
     * never get a value.
     */
    private final Map<String, String> entryDigests = new LinkedHashMap<>();
    /**
     * Names seen more than once with differing bodies; verifySignature rejects them even if one
     * copy matches the manifest.
     */
    private final Set<String> conflictingEntries = new HashSet<>();

    /**
     * Null until the entry is read; if a name repeats, the later copy is kept.
     */
    private byte[] manifest;
    private byte[] signatureFile;
    private byte[] signature;

    /**
     * Replaced on each getNextEntry; currentDigest stays null until the body is fully read, which
     * tells finishCurrentEntry whether work is left.
     */
    private ZipEntry currentEntry;
    private InputStream currentDigestStream;
    private InputStream currentStream;
    private String currentDigest;

    /**
     * @param signerName      the name of the .sf and .dfs files, e.g. "admin"
     * @param publicKey       the key of the signer
     * @param unsignedAllowed whether verifySignature returns false (true) or throws
     *                        UnsignedJarException (false) for a jar without the signer's signature
     */
    public FscSignedJarVerifier(InputStream in, String signerName, PublicKey publicKey, boolean unsignedAllowed) {
        this.zip = new ZipInputStream(in);
        this.signerName = signerName;
        // Locale.ROOT keeps lower-casing the same whatever the default locale is.
        this.signatureFileName = ("meta-inf/" + signerName + ".sf").toLowerCase(Locale.ROOT);
        this.signatureName = ("meta-inf/" + signerName + ".dfs").toLowerCase(Locale.ROOT);
        this.publicKey = publicKey;
        this.unsignedAllowed = unsignedAllowed;
    }

    @Override
    public ZipEntry getNextEntry() throws IOException {
        // The previous body must be drained first, or ZipInputStream would skip its unread bytes
        // and its digest would be incomplete.
        finishCurrentEntry();
        currentEntry = zip.getNextEntry();
        currentDigestStream = null;
        currentStream = null;
        currentDigest = null;
        // Directories get no stream and no digest, so they never reach entryDigests.
        if (currentEntry == null || currentEntry.isDirectory()) {
            return currentEntry;
        }
        digest.reset();
        // The no-op close lets callers close an entry stream without closing the jar; every byte
        // read through the wrapper updates digest.
        currentDigestStream = new DigestInputStream(new FilterInputStream(zip) {
            @Override
            public void close() {
                // the jar stays open for the next entries
            }
        }, digest);
        currentStream = currentDigestStream;
        String name = currentEntry.getName().toLowerCase(Locale.ROOT);
        // These three are read fully at once, which also completes their digest, so the caller
        // gets a new stream over the kept copy.
        if (name.equals(MANIFEST_NAME) || name.equals(signatureFileName) || name.equals(signatureName)) {
            byte[] content = currentDigestStream.readAllBytes();
            if (name.equals(MANIFEST_NAME)) {
                manifest = content;
            } else if (name.equals(signatureFileName)) {
                signatureFile = content;
            } else {
                signature = content;
            }
            currentStream = new ByteArrayInputStream(content);
        }
        return currentEntry;
    }

    @Override
    public InputStream getCurrentEntryInputStream() {
        return currentStream;
    }

    @Override
    public String getCurrentEntryDigest() {
        // Drains any body the caller left unread; the IOException is wrapped because the interface
        // method declares none. For a directory the result is null.
        try {
            finishCurrentEntry();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read jar entry " + currentEntry.getName(), e);
        }
        return currentDigest;
    }

    @Override
    public boolean verifySignature() throws IOException, JarVerificationException {
        while (getNextEntry() != null) {
            // reads all entries for their digests and the signature files
        }
        // Only a missing .sf or .dfs counts as unsigned; a present but bad signature always
        // throws, whatever unsignedAllowed says.
        if (signatureFile == null || signature == null) {
            if (unsignedAllowed) {
                return false;
            }
            throw new UnsignedJarException("The jar is not signed by '" + signerName + "'");
        }
        if (manifest == null) {
            throw new JarVerificationException("The jar has no manifest");
        }
        // The .dfs is checked over the .sf bytes before the .sf digests below are trusted.
        verifySignatureFile();
        Map<String, Section> manifestSections = parseSections(manifest);
        Map<String, Section> signedSections = parseSections(signatureFile);
        // Each .sf section holds the Base64 SHA-1 of the exact bytes of the manifest section with
        // the same Name, closing blank line included.
        for (Section signed : signedSections.values()) {
            Section section = manifestSections.get(signed.name);
            if (section == null) {
                throw new JarVerificationException("Signed entry '" + signed.name + "' is missing in the manifest");
            }
            if (!sha1(section.content).equals(signed.digest)) {
                throw new JarVerificationException("The manifest section of entry '" + signed.name + "' was changed");
            }
        }
        // Each file entry except the manifest and signature files needs a manifest section that
        // the .sf file also lists, and its body digest must equal that section's digest: an entry
        // "a/B.class" hashing to X needs "Name: a/B.class" with "SHA-Digest: X".
        for (Map.Entry<String, String> entry : entryDigests.entrySet()) {
            String name = entry.getKey();
            if (isSignatureEntry(name)) {
                continue;
            }
            Section section = manifestSections.get(name);
            if (section == null || !signedSections.containsKey(name)) {
                throw new JarVerificationException("Entry '" + name + "' is not signed");
            }
            if (!entry.getValue().equals(section.digest) || conflictingEntries.contains(name)) {
                throw new JarVerificationException("Entry '" + name + "' was changed");
            }
        }
        return true;
    }

    /**
     * The null check on currentDigest makes this run once per entry, so calls from both
     * getNextEntry and getCurrentEntryDigest record each digest only once.
     */
    private void finishCurrentEntry() throws IOException {
        if (currentDigestStream != null && currentDigest == null) {
            byte[] buffer = new byte[BUFFER_SIZE];
            while (currentDigestStream.read(buffer) != -1) {
                // the digest stream updates the digest
            }
            currentDigest = Base64.getEncoder().encodeToString(digest.digest());
            // put returns the digest of an earlier entry with the same name; a different one marks
            // a conflict.
            String previousDigest = entryDigests.put(currentEntry.getName(), currentDigest);
            if (previousDigest != null && !previousDigest.equals(currentDigest)) {
                conflictingEntries.add(currentEntry.getName());
            }
        }
    }

    private void verifySignatureFile() throws JarVerificationException {
        try {
            // The algorithm follows the key: a DSA key gives "SHA1withDSA", an RSA key
            // "SHA1withRSA"; unknown algorithms, bad keys and malformed signatures end in the
            // catch below.
            Signature verifier = Signature.getInstance("SHA1with" + publicKey.getAlgorithm());
            verifier.initVerify(publicKey);
            verifier.update(signatureFile);
            if (!verifier.verify(signature)) {
                throw new JarVerificationException("Invalid signature of '" + signerName + "'");
            }
        } catch (GeneralSecurityException e) {
            throw new JarVerificationException("Cannot verify the signature of '" + signerName + "'", e);
        }
    }

    /**
     * Skips the manifest and any .sf or .dfs directly in META-INF, of any signer; the search from
     * 9, the length of "meta-inf/", finds no further slash, so "META-INF/x.SF" matches but
     * "meta-inf/sub/x.sf" does not.
     */
    private boolean isSignatureEntry(String name) {
        String lowerCaseName = name.toLowerCase(Locale.ROOT);
        return lowerCaseName.equals(MANIFEST_NAME)
                || lowerCaseName.startsWith("meta-inf/") && lowerCaseName.indexOf('/', 9) < 0
                && (lowerCaseName.endsWith(".sf") || lowerCaseName.endsWith(".dfs"));
    }

    /**
     * A section's decoded Name, its digest value (null if absent) and its raw bytes for rehashing.
     */
    private static final class Section {
        final String name;
        final String digest;
        final byte[] content;

        Section(String name, String digest, byte[] content) {
            this.name = name;
            this.digest = digest;
            this.content = content;
        }
    }

    /**
     * The sections with a Name attribute, by name. A section runs to and includes the blank line
     * that ends it; lines starting with a space continue the previous line.
     */
    private static Map<String, Section> parseSections(byte[] file) throws JarVerificationException {
        Map<String, Section> sections = new LinkedHashMap<>();
        // ISO-8859-1 maps each byte to one char and back, so string offsets are byte offsets and
        // getBytes in addSection gives back the exact signed bytes.
        String text = new String(file, StandardCharsets.ISO_8859_1);
        int sectionStart = -1;
        Map<String, String> attributes = new LinkedHashMap<>();
        String lastKey = null;
        int lineStart = 0;
        while (lineStart < text.length()) {
            // Lines end at LF with a trailing CR removed, so CRLF and LF files both parse.
            int lineEnd = text.indexOf('\n', lineStart);
            int nextLineStart = lineEnd < 0 ? text.length() : lineEnd + 1;
            String line = text.substring(lineStart, lineEnd < 0 ? text.length() : lineEnd);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            // A blank line closes the open section, whose content runs through this blank line and
            // its line break; extra blank lines are skipped.
            if (line.isEmpty()) {
                if (sectionStart >= 0) {
                    addSection(sections, attributes, text.substring(sectionStart, nextLineStart));
                }
                sectionStart = -1;
                attributes.clear();
                lastKey = null;
            } else {
                if (sectionStart < 0) {
                    sectionStart = lineStart;
                }
                // "Name: a/very/long" followed by " /B.class" yields the value
                // "a/very/long/B.class".
                if (line.startsWith(" ") && lastKey != null) {
                    attributes.put(lastKey, attributes.get(lastKey) + line.substring(1));
                } else {
                    // colon <= 0 also rejects an empty key; keys are lower-cased so "SHA-Digest"
                    // matches "sha-digest".
                    int colon = line.indexOf(": ");
                    if (colon <= 0) {
                        throw new JarVerificationException("Malformed manifest line: " + line);
                    }
                    lastKey = line.substring(0, colon).toLowerCase(Locale.ROOT);
                    attributes.put(lastKey, line.substring(colon + 2));
                }
            }
            lineStart = nextLineStart;
        }
        // A last section without a closing blank line runs to the end of the file.
        if (sectionStart >= 0) {
            addSection(sections, attributes, text.substring(sectionStart));
        }
        return sections;
    }

    /**
     * Sections without a Name, like the main manifest section, are dropped, and "sha-digest" wins
     * over "sha1-digest". The name is decoded as UTF-8 to match entry names, which ZipInputStream
     * decodes as UTF-8 by default; a repeated Name replaces the earlier section.
     */
    private static void addSection(Map<String, Section> sections, Map<String, String> attributes, String content) {
        String name = attributes.get("name");
        if (name != null) {
            String digest = attributes.containsKey("sha-digest") ? attributes.get("sha-digest") : attributes.get("sha1-digest");
            String decodedName = new String(name.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            sections.put(decodedName, new Section(decodedName, digest, content.getBytes(StandardCharsets.ISO_8859_1)));
        }
    }

    /**
     * A fresh digest, so the shared streaming digest is left alone.
     */
    private static String sha1(byte[] content) {
        return Base64.getEncoder().encodeToString(newSha1Digest().digest(content));
    }

    /**
     * Every Java platform must support SHA-1; the checked exception becomes unchecked so this
     * works in a field initializer.
     */
    private static MessageDigest newSha1Digest() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

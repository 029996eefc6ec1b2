package NortaZo.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;

/**
 * <p>The class <code>DFSignedObject</code> can be used
 * for integrity and authenticity.
 * 
 * <p>A <code>DFSignedObject</code> encapsulates
 * a <code>Serializable</code> object and
 * an authentication code for it.
 * 
 * <p>It contains an encapsulated serialized
 * object and the byte array of its authentication code and
 * algorithm relating to it.
 * 
 * <p>There are two types of authentication codes, digital signatures and MACs.
 * 
 * <p>Digital signature can be done using <code>Signature</code> and
 * <code>KeyPair</code> objects and gives us two more features from the MACs,
 * these are non-repudiation and publicity, whereas MACs allow much faster code
 * computation.
 * 
 * @see javax.crypto.Mac
 * @see java.security.Signature
 * @see java.security.KeyPair
 */
public final class DFSignedObject
    implements Serializable
{
    private static final long serialVersionUID = 2443336365695096978L;
   
    /**
     * Mapping of internal algorithm names to external
     * ({@link javax.crypto.Mac} and {@link java.security.Signature})
     * algorithm names.
     */
    private static final Map INTERNAL_TO_EXTERNAL;

    /**
     * Mapping of the external algorithm names to the internal names.
     */
    private static final Map EXTERNAL_TO_INTERNAL;

    static {
        // The two maps must stay exact inverses. The constructor resolves names through
        // EXTERNAL_TO_INTERNAL, while getAlgorithm maps back through INTERNAL_TO_EXTERNAL.
        Map internalToExternal = new HashMap(4);
        Map externalToInternal = new HashMap(4);

        internalToExternal.put("DSA", "DSA");
        externalToInternal.put("DSA", "DSA");

        // Internal names are what get serialized. isMAC relies on every MAC name starting with
        // "HMAC".
        internalToExternal.put("HMAC-SHA-1", "HmacSHA1");
        externalToInternal.put("HmacSHA1", "HMAC-SHA-1");

        internalToExternal.put("HMAC-MD5", "HmacMD5");
        externalToInternal.put("HmacMD5", "HMAC-MD5");

        INTERNAL_TO_EXTERNAL = Collections.unmodifiableMap(internalToExternal);
        EXTERNAL_TO_INTERNAL = Collections.unmodifiableMap(externalToInternal);
    }

    /**
     * The object is kept as bytes, and these exact bytes are what gets authenticated.
     * Re-serializing could give different bytes.
     */
    private final byte[] objectBytes;
    private final byte[] signature;
    private final String algorithm;

    /**
     * Constructs a DFSignedObject from a <code>Serializable</code>
     * object  by computing a authentication code with
     * algorithm and key provided.
     * 
     * <p>The MAC is truncated to its first <code>truncation</code> bytes,
     * which are stored in a byte array. <code>truncation</code> must not
     * be greater than the length of the MAC generated.
     * 
     * <p>The object is stored in serialized form.
     * 
     * <p>Note that the algorithm and provider of a certain MAC object can be
     * requested by using the method <code>getAlgorithm()</code> and
     * <code>getProvider()</code> provided by the MAC itself.
     * 
     * @param object
     *      object to be encapsulated.
     * @param mac
     *      authentication code generator. The object must have valid key.
     * @param truncation
     *      number of bytes of the MAC to keep.
     * 
     * @throws  IOException if an I/O error occured during serialization.
     * @throws IllegalArgumentException if <code>mac</code> has an unknown
     *      algorithm name.
     * @throws IllegalArgumentException if <code>truncation</code> is greater
     *      than the MAC length.
     * 
     * @see java.security.Signature
     */
    public DFSignedObject(Serializable object, Mac mac, int truncation)
        throws IOException
    {
        /* serialize object */

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(baos);

        out.writeObject(object);
        out.flush();
        // The stream is closed before toByteArray so that all buffered block data ends up in the
        // array.
        out.close();

        this.objectBytes = baos.toByteArray();
        baos.close();

        /* calculate the MAC */

        byte[] macBytes = mac.doFinal(this.objectBytes);

        // Truncation is checked against the real MAC length, for example at most 20 bytes for
        // HmacSHA1. A negative truncation fails later, at the array allocation.
        if (truncation > macBytes.length) {
            throw new IllegalArgumentException
                ("invalid truncation: " + truncation);
        }

        this.signature = new byte[truncation];
        System.arraycopy(macBytes, 0, this.signature, 0, truncation);

        /* resolve the internal algorithm name */

        String internalAlgorithmName = (String)
            EXTERNAL_TO_INTERNAL.get(mac.getAlgorithm());

        // This check runs after the MAC is computed, so an unknown algorithm still costs one
        // doFinal call before it fails.
        if (internalAlgorithmName == null) {
            throw new IllegalArgumentException
                ("unknown algorithm: " + mac.getAlgorithm());
        }
        this.algorithm = internalAlgorithmName;
    }

    /**
     * Retrieves the encapsulated object.
     * 
     * @return
     *      the encapsulated object.
     * 
     * @throws IOException if an I/O error occured during describlization.
     * @throws ClassNotFoundException if the class of the serialized object
     *      could not be found.
     */
    public Object getObject()
        throws IOException, ClassNotFoundException
    {
        ObjectInputStream in =
            new ObjectInputStream(new ByteArrayInputStream(this.objectBytes));

        // Each call returns a fresh deserialized copy, never a shared instance.
        Object o = in.readObject();
        in.close();

        return o;
    }

    /**
     * Tells whether this object uses MAC or not.
     * 
     * @return
     *      true if this object uses MAC; false otherwise.
     */
    public boolean isMAC() {
        // Only "HMAC-SHA-1" and "HMAC-MD5" match. "DSA" does not.
        return this.algorithm.startsWith("HMAC");
    }

    /**
     * Returns the algorithm of the MAC for this {@link DFSignedObject}.
     * 
     * @return
     *      a <code>String</code> representation of the MAC algorithm.
     */
    public String getAlgorithm() {
        return (String) INTERNAL_TO_EXTERNAL.get(this.algorithm);
    }

    /**
     * Verifies that the signature containing this object is valid by means of
     * the provided <code>signature</code> object. The <code>signature</code>
     * object can be the same object or another object
     * that <code>verify</code> the same signature (e.g. the private/public
     * keypair).
     * 
     * <p>The <code>signature</code> object must be initialized for
     * verification, that is, the object must have a valid key.
     * 
     * @param signature
     *      cannot be null.
     * 
     * @return
     *      true if signature was valid, false otherwise.
     * 
     * @throws NullPointerException if signature is null.
     */
    public boolean verify(Signature signature) {
        try {
            signature.update(this.objectBytes);
            // A malformed signature makes verify return false rather than throw.
            return signature.verify(this.signature);
        }
        catch (SignatureException se) {
            return false;
        }
    }

    /**
     * Returns a boolean indicator of whether the authentication code
     * that has been originally generated in the constructor of this
     * object by use of the given
     * <code>mac</code> authentication code generator, matches (because
     * of the use of preinitialized generator the
     * <code>mac</code> parameter can be the object that was used for creating
     * this signed object or any other one that is configured with same key
     * and provider).
     * 
     * <p>Note that the determination of whether the two
     * {@link javax.crypto.Mac} are equivalent can involve the comparison of
     * values that differ depending on the instance of the MAC object, such
     * as key and provider that the object uses.
     * 
     * @param mac
     *      an authentication code generator initialized with secret key.
     * @return
     *      true if macs generate by the <code>mac</code> matched, false
     *      otherwise.
     * 
     * @throws NullPointerException if <code>mac</code> is null.
     */
    public boolean verify(Mac mac) {
        // doFinal also resets the Mac, so the same instance can be reused afterwards.
        byte [] macBytes = mac.doFinal(this.objectBytes);

        /* return if the computed MAC is shorter than the stored one */
        byte [] localSignature = this.signature;
        int len = localSignature.length;

        // Only the first len bytes are compared, which matches the truncation done in the
        // constructor. A stored signature of length 0 never verifies.
        if (len == 0 || macBytes.length < len)
            return false;

        int i = len;
        while (--i >= 0) {
            if (localSignature[i] != macBytes[i]) {
                return false;
            }
        }
        return true;
    }
}

// Host stand-in, written for this project: a JCA provider playing Android's "AndroidKeyStore"
// (key store + RSA key pair generator taking a KeyPairGeneratorSpec) and "AndroidOpenSSL" (RSA
// cipher) providers, which Robolectric does not have and no registry serves for the JVM.
// Keys are plain software RSA keys kept in memory for the life of the process (like a device's
// key store across app restarts); each generated pair gets a self-signed X.509 certificate made
// from the spec's subject, serial number and dates. The SPI objects are made by the services
// themselves (no class loading by name) and touch no Android class, so the provider works from
// Robolectric's sandbox class loader. Call install() before the Application is created.
package host.keystore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.security.auth.x500.X500Principal;

/**
 * Both providers build their SPI objects directly in Svc.newInstance. Store and Generator share
 * the static ENTRIES map, each locking on it, so a pair generated under an alias is what Store
 * returns until engineDeleteEntry or reset drops it. RsaCipher forwards every call to the JDK's
 * own RSA cipher.
 */
public final class AndroidKeyStoreProvider extends Provider {
    public static final String KEY_STORE = "AndroidKeyStore";
    public static final String OPEN_SSL = "AndroidOpenSSL";
    private static final String RSA_PKCS1 = "RSA/ECB/PKCS1Padding";

    /** alias -> {PrivateKey, Certificate[] chain, Date created} */
    private static final Map<String, Object[]> ENTRIES = new LinkedHashMap<String, Object[]>();

    private AndroidKeyStoreProvider(String name) {
        super(name, 1.0, "Host stand-in for Android's " + name + " provider");
        if (KEY_STORE.equals(name)) {
            putService(new Svc(this, "KeyStore", KEY_STORE));
            putService(new Svc(this, "KeyPairGenerator", "RSA"));
        } else {
            // Android's AndroidOpenSSL provider serves many ciphers, signatures and digests, but
            // this stub registers only the RSA PKCS#1 cipher, so asking this provider for any
            // other transformation by name fails with NoSuchAlgorithmException.
            putService(new Svc(this, "Cipher", RSA_PKCS1));
        }
    }

    /** Registers both providers (replacing copies from another class loader). */
    public static synchronized void install() {
        for (String name : new String[] {KEY_STORE, OPEN_SSL}) {
            Provider present = Security.getProvider(name);
            if (present != null && present.getClass() == AndroidKeyStoreProvider.class) {
                continue;
            }
            if (present != null) {
                Security.removeProvider(name);
            }
            Security.addProvider(new AndroidKeyStoreProvider(name));
        }
    }

    /** Empties the key store (a fresh device). */
    public static void reset() {
        synchronized (ENTRIES) {
            ENTRIES.clear();
        }
    }

    private static final class Svc extends Provider.Service {
        Svc(Provider provider, String type, String algorithm) {
            super(provider, type, algorithm, AndroidKeyStoreProvider.class.getName() + "$" + type, null, null);
        }

        @Override
        public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
            if ("KeyStore".equals(getType())) {
                return new Store();
            }
            if ("KeyPairGenerator".equals(getType())) {
                return new Generator();
            }
            try {
                return new RsaCipher();
            } catch (NoSuchPaddingException e) {
                throw new NoSuchAlgorithmException(e);
            } catch (java.security.NoSuchProviderException e) {
                throw new NoSuchAlgorithmException(e);
            }
        }
    }

    /** The key store: entries made by Generator, kept in ENTRIES. */
    private static final class Store extends KeyStoreSpi {
        private static Object[] get(String alias) {
            synchronized (ENTRIES) {
                return ENTRIES.get(alias);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Object[] e = get(alias);
            // On a device, getEncoded on this private key gives null because the key material
            // stays inside the key store; here it is an ordinary JDK software RSA key, so its
            // encoding is available.
            return e == null ? null : (Key) e[0];
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Object[] e = get(alias);
            return e == null ? null : ((Certificate[]) e[1]).clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Object[] e = get(alias);
            return e == null ? null : ((Certificate[]) e[1])[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Object[] e = get(alias);
            return e == null ? null : new Date(((Date) e[2]).getTime());
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Object[] e = get(alias);
            return e == null ? null : new KeyStore.PrivateKeyEntry((PrivateKey) e[0], (Certificate[]) e[1]);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // Android's key store accepts imported private keys with their chains and also
            // trusted-certificate entries, while this stub throws from all three setters, so only
            // Generator ever fills ENTRIES.
            throw new KeyStoreException("Only generated keys are supported by this stand-in");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Only generated keys are supported by this stand-in");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Only generated keys are supported by this stand-in");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            synchronized (ENTRIES) {
                ENTRIES.remove(alias);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new ArrayList<String>(ENTRIES.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return get(alias) != null;
        }

        @Override
        public int engineSize() {
            synchronized (ENTRIES) {
                return ENTRIES.size();
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return get(alias) != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            // This is always false here because no certificate-only entry can be made, whereas
            // Android's key store answers true for a trusted certificate it holds.
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (ENTRIES) {
                for (Map.Entry<String, Object[]> e : ENTRIES.entrySet()) {
                    if (((Certificate[]) e.getValue()[1])[0].equals(cert)) {
                        return e.getKey();
                    }
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore cannot be stored");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new IllegalArgumentException("AndroidKeyStore loads from no stream");
            }
        }
    }

    /** RSA pairs from a KeyPairGeneratorSpec (read by its getters, so any class loader's copy works). */
    private static final class Generator extends KeyPairGeneratorSpi {
        private String alias;
        private X500Principal subject;
        private BigInteger serial;
        private Date start;
        private Date end;
        private int keySize = 2048;
        private SecureRandom random;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new IllegalArgumentException("AndroidKeyStore needs a KeyPairGeneratorSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            try {
                alias = (String) get(spec, "getKeystoreAlias");
                subject = (X500Principal) get(spec, "getSubjectDN");
                serial = (BigInteger) get(spec, "getSerialNumber");
                start = (Date) get(spec, "getStartDate");
                end = (Date) get(spec, "getEndDate");
                int size = (Integer) get(spec, "getKeySize");
                keySize = size > 0 ? size : 2048;
            } catch (Exception e) {
                throw new InvalidAlgorithmParameterException("Not a KeyPairGeneratorSpec: " + spec, e);
            }
            if (alias == null || subject == null || serial == null || start == null || end == null) {
                throw new InvalidAlgorithmParameterException("Spec lacks alias, subject, serial or dates");
            }
            this.random = random;
        }

        private static Object get(Object spec, String getter) throws Exception {
            return spec.getClass().getMethod(getter).invoke(spec);
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) {
                throw new IllegalStateException("Not initialized");
            }
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
                rsa.initialize(keySize, random != null ? random : new SecureRandom());
                KeyPair pair = rsa.generateKeyPair();
                Certificate cert = selfSigned(pair, subject, serial, start, end);
                synchronized (ENTRIES) {
                    ENTRIES.put(alias, new Object[] {pair.getPrivate(), new Certificate[] {cert}, new Date()});
                }
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("Key generation failed", e);
            }
        }
    }

    /** RSA/ECB/PKCS1Padding, done by the JDK's own provider. */
    private static final class RsaCipher extends CipherSpi {
        private final Cipher cipher;

        RsaCipher() throws NoSuchAlgorithmException, NoSuchPaddingException, java.security.NoSuchProviderException {
            cipher = Cipher.getInstance(RSA_PKCS1, "SunJCE");
        }

        @Override
        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!"ECB".equalsIgnoreCase(mode)) throw new NoSuchAlgorithmException(mode);
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!"PKCS1Padding".equalsIgnoreCase(padding)) throw new NoSuchPaddingException(padding);
        }

        @Override
        protected int engineGetBlockSize() {
            return cipher.getBlockSize();
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return cipher.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return cipher.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return cipher.getParameters();
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            cipher.init(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, key, params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, key, params, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int len) {
            return cipher.update(input, offset, len);
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset)
                throws ShortBufferException {
            return cipher.update(input, offset, len, output, outOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int len)
                throws IllegalBlockSizeException, BadPaddingException {
            return input == null ? cipher.doFinal() : cipher.doFinal(input, offset, len);
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return input == null ? cipher.doFinal(output, outOffset) : cipher.doFinal(input, offset, len, output, outOffset);
        }
    }

    // ---- a self-signed X.509 v3 certificate, DER-encoded by hand (sha256WithRSAEncryption) ----

    private static final byte[] SHA256_WITH_RSA = {
            0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b, 0x05, 0x00};

    static Certificate selfSigned(KeyPair pair, X500Principal subject, BigInteger serial, Date start, Date end)
            throws Exception {
        byte[] name = subject.getEncoded();
        byte[] tbs = der(0x30,
                der(0xa0, der(0x02, BigInteger.valueOf(2).toByteArray())),
                der(0x02, serial.toByteArray()),
                SHA256_WITH_RSA,
                name,
                der(0x30, time(start), time(end)),
                name,
                pair.getPublic().getEncoded());
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(tbs);
        byte[] sig = signer.sign();
        byte[] bits = new byte[sig.length + 1];
        System.arraycopy(sig, 0, bits, 1, sig.length);
        byte[] cert = der(0x30, tbs, SHA256_WITH_RSA, der(0x03, bits));
        return CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(cert));
    }

    private static byte[] time(Date date) throws IOException {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(date);
        int year = c.get(Calendar.YEAR);
        boolean utc = year >= 1950 && year < 2050;
        SimpleDateFormat f = new SimpleDateFormat(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(utc ? 0x17 : 0x18, f.format(date).getBytes("US-ASCII"));
    }

    private static byte[] der(int tag, byte[]... parts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            body.write(p);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int len = body.size();
        if (len < 0x80) {
            out.write(len);
        } else {
            int n = len > 0xffff ? 3 : len > 0xff ? 2 : 1;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                out.write(len >> (8 * i));
            }
        }
        body.writeTo(out);
        return out.toByteArray();
    }
}

package pt.elsif.wefatline;

import android.os.Build;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * The SecureRandom fix for Android 4.1 to 4.3 (API 16-18), whose OpenSSL PRNG could start from a
 * weak seed: OpenSSL is seeded from /dev/urandom, and a provider whose SHA1PRNG reads
 * /dev/urandom is put first, so that new SecureRandom() uses it. Other versions need nothing.
 * CryptBlowFish calls apply() before every SecureRandom; once a call has done the fix, later calls do nothing.
 */
public final class PRNGFixes {

    private static boolean applied = false;

    private PRNGFixes() {}

    public static synchronized void apply() {
        if (applied) return;
        if (Build.VERSION.SDK_INT < 16 || Build.VERSION.SDK_INT > 18) return;
        try {
            Class<?> nativeCrypto = Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto");
            nativeCrypto.getMethod("RAND_seed", byte[].class).invoke(null, (Object) UrandomSpi.read(1024));
            nativeCrypto.getMethod("RAND_load_file", String.class, long.class).invoke(null, "/dev/urandom", 1024L);
        } catch (Exception e) {
            throw new SecurityException("Failed to seed the OpenSSL PRNG", e);
        }
        Provider[] providers = Security.getProviders("SecureRandom.SHA1PRNG");
        if (providers == null || providers.length == 0 || !(providers[0] instanceof LinuxPRNGProvider)) {
            Security.insertProviderAt(new LinuxPRNGProvider(), 1);
        }
        applied = true;
    }

    private static final class LinuxPRNGProvider extends Provider {
        LinuxPRNGProvider() {
            super("LinuxPRNG", 1.0, "SHA1PRNG from /dev/urandom");
            put("SecureRandom.SHA1PRNG", UrandomSpi.class.getName());
            put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
        }
    }

    /** SecureRandom that reads /dev/urandom; a seed given to it is mixed into the kernel pool. */
    public static final class UrandomSpi extends SecureRandomSpi {

        static synchronized byte[] read(int n) {
            byte[] bytes = new byte[n];
            // No try-with-resources: its addSuppressed only exists from API 19.
            try {
                DataInputStream in = new DataInputStream(new FileInputStream("/dev/urandom"));
                try {
                    in.readFully(bytes);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new SecurityException("Failed to read /dev/urandom", e);
            }
            return bytes;
        }

        @Override
        protected void engineSetSeed(byte[] seed) {
            try {
                FileOutputStream out = new FileOutputStream("/dev/urandom");
                try {
                    out.write(seed);
                } finally {
                    out.close();
                }
            } catch (IOException ignored) {
                // Mixing in a seed is optional; reading stays safe without it.
            }
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            System.arraycopy(read(bytes.length), 0, bytes, 0, bytes.length);
        }

        @Override
        protected byte[] engineGenerateSeed(int n) {
            return read(n);
        }
    }
}

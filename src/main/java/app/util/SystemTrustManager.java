/*
 * Delegates X509 trust decisions to the platform: each method calls platformTrustManager, which
 * builds a TrustManagerFactory for the default algorithm, initializes it with the system store and
 * returns its first X509TrustManager, so nothing is cached between calls. The check methods throw
 * before any lookup if chain or authType is null, and otherwise pass on the platform's verdict or
 * any lookup failure as CertificateException. getAcceptedIssuers is the only method that swallows
 * a lookup failure.
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Every check goes to the platform's default X509 trust manager, which is looked up again on each
 * call.
 */
public final class SystemTrustManager implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        Intrinsics.checkNotNullParameter(chain, "chain");
        Intrinsics.checkNotNullParameter(authType, "authType");
        // A rejected chain surfaces as the platform's own CertificateException, unchanged.
        platformTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        Intrinsics.checkNotNullParameter(chain, "chain");
        Intrinsics.checkNotNullParameter(authType, "authType");
        platformTrustManager().checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        try {
            return platformTrustManager().getAcceptedIssuers();
        } catch (CertificateException e) {
            // If the lookup fails, this reports no accepted issuers instead of throwing.
            return new X509Certificate[0];
        }
    }

    // Looks up the system's default trust manager so that certificates are really validated
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            // getInstance and init can throw NoSuchAlgorithmException or KeyStoreException, both
            // GeneralSecurityExceptions caught below.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // With a null KeyStore, the factory uses the system's default trust store.
            factory.init((KeyStore) null);
            // The first X509TrustManager that the factory returns is used.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            // Lookup failures are wrapped so that callers only see the declared
            // CertificateException.
            throw new CertificateException(e);
        }
        // Reached only when the factory returned no X509TrustManager at all.
        throw new CertificateException("No default X509TrustManager available");
    }
}

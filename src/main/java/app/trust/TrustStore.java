/*
 * Loads a BKS keystore from a stream and indexes its certificates by subject name, so that a
 * certificate's issuer can be looked up. The constructor does both steps, and any keystore or I/O
 * failure surfaces as an AssertionError rather than a checked exception. findIssuer maps a
 * certificate's issuer name to a stored certificate. It returns that certificate only when its
 * subject differs from the given certificate's and its key verifies the given certificate's
 * signature. isKnownCertificate matches on subject name and public key together. The index is
 * built once in the constructor and isn't changed later.
 */
package app.trust;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;

class TrustStore {

    /**
     * The loaded keystore; it is package-visible.
     */
    final KeyStore keyStore;

    /**
     * Holds one certificate per subject name. When two aliases share a subject, the one enumerated
     * later replaces the earlier.
     */
    private final HashMap<Principal, X509Certificate> certsByPrincipal;

    public TrustStore(InputStream inputStream, String password) {
        keyStore = loadKeyStore(inputStream, password);
        certsByPrincipal = indexCertificates(keyStore);
    }

    /**
     * The stream is closed through the buffered wrapper even when load throws. password must be
     * non-null because of toCharArray. If no BKS provider is present, getInstance throws, and that
     * becomes an AssertionError.
     */
    private KeyStore loadKeyStore(InputStream inputStream, String password) {
        try {
            KeyStore keyStore = KeyStore.getInstance("BKS");
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            try {
                keyStore.load(bufferedInputStream, password.toCharArray());
            } finally {
                bufferedInputStream.close();
            }
            return keyStore;
        } catch (KeyStoreException e) {
            throw new AssertionError(e);
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        } catch (CertificateException e) {
            throw new AssertionError(e);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private HashMap<Principal, X509Certificate> indexCertificates(KeyStore keyStore) {
        try {
            HashMap<Principal, X509Certificate> result = new HashMap<Principal, X509Certificate>();
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Entries that getCertificate returns as null are skipped below. The cast assumes
                // every stored certificate is X.509.
                X509Certificate trustedCert = (X509Certificate) keyStore.getCertificate(alias);
                if (trustedCert != null) {
                    result.put(trustedCert.getSubjectX500Principal(), trustedCert);
                }
            }
            return result;
        } catch (KeyStoreException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns null in three cases: no stored certificate has the issuer's name, that certificate
     * has the same subject as c, or c's signature doesn't verify with its key.
     */
    public X509Certificate findIssuer(X509Certificate c) {
        X509Certificate result = certsByPrincipal.get(c.getIssuerX500Principal());
        if (result == null) {
            return null;
        }

        // A self-issued certificate has no issuer here
        if (result.getSubjectX500Principal().equals(c.getSubjectX500Principal())) {
            return null;
        }

        // The certificate must be signed with that issuer's key
        try {
            // verify reports a bad signature or an unusable key by throwing a
            // GeneralSecurityException subclass, which the catch turns into null.
            c.verify(result.getPublicKey());
            return result;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * A matching subject name alone is not enough: a certificate with a known name but a different
     * public key gives false.
     */
    public boolean isKnownCertificate(X509Certificate c) {
        X509Certificate trusted = certsByPrincipal.get(c.getSubjectX500Principal());
        return trusted != null && trusted.getPublicKey().equals(c.getPublicKey());
    }
}

/*
 * The stand-in servers' TLS context, from the key that the build makes with keytool in
 * ${standin.dir}/tls.p12 (certificate for localhost and ota-updates.example).
 */
package standin;

import java.io.FileInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Tls {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private Tls() {}

    static SSLContext serverContext() throws java.io.IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.dir") + "/tls.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}

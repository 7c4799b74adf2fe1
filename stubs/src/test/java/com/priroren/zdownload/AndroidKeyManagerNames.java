/*
 * install() registers the provider once, checked by name, at the lowest preference; each X509
 * engine wraps its own SunX509 factory and forwards init and getKeyManagers to it.
 */
package com.priroren.zdownload;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

/**
 * Stands in for a name of Android's TLS provider: Android answers KeyManagerFactory "X509", which
 * web/TorrentWebServer asks for; the desktop JVM names the same factory "SunX509". install()
 * registers "X509", handing on to the JVM's factory.
 */
public final class AndroidKeyManagerNames extends Provider {

    public AndroidKeyManagerNames() {
        super("AndroidKeyManagerNames", 1.0, "KeyManagerFactory X509");
        put("KeyManagerFactory.X509", X509.class.getName());
    }

    public static void install() {
        if (Security.getProvider("AndroidKeyManagerNames") == null)
            Security.addProvider(new AndroidKeyManagerNames());
    }

    public static final class X509 extends KeyManagerFactorySpi {
        private final KeyManagerFactory factory;

        public X509() throws NoSuchAlgorithmException {
            factory = KeyManagerFactory.getInstance("SunX509");
        }

        @Override
        protected void engineInit(KeyStore keyStore, char[] password)
                throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
            factory.init(keyStore, password);
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
            factory.init(spec);
        }

        @Override
        protected KeyManager[] engineGetKeyManagers() {
            return factory.getKeyManagers();
        }
    }
}

/*
 * HOST STAND-IN, not app code: the platform part of netcipher's SNI call under Robolectric.
 * On Android, TlsOnlySocketFactory's DelegateSSLSocket.setHostname calls the platform socket's
 * public setHostname through reflection. Under Robolectric the socket is Conscrypt's
 * ConscryptEngineSocket, whose class is not public, so that reflective call is refused on the JVM.
 * This shadow makes the same call with access granted; nothing else changes.
 */
package net.dravonia.app;

import java.lang.reflect.Method;

import javax.net.ssl.SSLSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "info.guardianproject.netcipher.client.TlsOnlySocketFactory$DelegateSSLSocket")
public class ShadowDelegateSSLSocket {

    @RealObject
    private SSLSocket realSocket;

    @Implementation
    protected SSLSocket setHostname(String hostName) {
        SSLSocket delegate = ReflectionHelpers.getField(realSocket, "delegate");
        try {
            Method setHostname = delegate.getClass().getMethod("setHostname", String.class);
            setHostname.setAccessible(true);
            setHostname.invoke(delegate, hostName);
        } catch (Exception e) {
            throw new IllegalStateException("Could not enable SNI", e);
        }
        return realSocket;
    }
}

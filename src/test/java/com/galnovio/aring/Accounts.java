/*
 * Registers an account through SessionManager and blocks until the client reports success. A
 * dynamic proxy implementing AChannelClientListener is installed with redirect; it records a
 * clientDidRegistered call and returns null for every callback.
 */
package com.galnovio.aring;

import com.galnovio.aring.client.AChannelClientListener;
import com.galnovio.aring.client.SessionManager;

import java.lang.reflect.Proxy;

/** Registers an account with the store stand-in through the app's client, as Register does. */
public final class Accounts {
    public static void register(String email, String password) {
        // A one-element array holds the flag, because the lambda can only capture an effectively
        // final variable; |= keeps it true once set.
        boolean[] registered = new boolean[1];
        SessionManager.redirect((AChannelClientListener) Proxy.newProxyInstance(Accounts.class.getClassLoader(),
                new Class<?>[] {AChannelClientListener.class}, (proxy, method, args) -> {
                    registered[0] |= method.getName().equals("clientDidRegistered");
                    return null;
                }));
        SessionManager.register(email, password, email);
        Waits.until(() -> registered[0]);
    }
}

package com.telteno.fspms.notification;

/**
 * This class provides access to the current bayeux client
 * ID via a ThreadLocal variable.
 */
public final class BayeuxClientIdHolder {

    /**
     * One value per thread; callers should reset it after the request, or a pooled thread keeps
     * the old client ID.
     */
    private static final ThreadLocal<String> clientIdHolder = new ThreadLocal<String>();


    public static void setBayeuxClientId(String clientId) {
        clientIdHolder.set(clientId);
    }


    public static String getBayeuxClientId() {
        return clientIdHolder.get();
    }


    /**
     * Removes the entry instead of setting null, so nothing is kept for the thread.
     */
    public static void resetBayeuxClientId() {
        clientIdHolder.remove();
    }


    private BayeuxClientIdHolder() {  }

}

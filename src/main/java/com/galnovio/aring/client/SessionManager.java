package com.galnovio.aring.client;

import android.text.TextUtils;

import com.galnovio.aring.Constant;

/**
 * 
 * This class is responsible for providing the session management. This class 
 * checks whether the user is need to login again.
 *
 */
public class SessionManager {
    /**
     * A single client shared by the whole process. Most methods create it on demand through
     * init(), so a null value here only means nothing has used it yet.
     */
    private static AChannelClient sClient;

    private static boolean flag;

    private static int sessionState;

    private static String sUserAgent;
    
    private static long lastLoginTime;
    
    private static int lastOperation;
    
    private static Object pendingData;
    
    private static Object cachedResult;

    private static int sessionLimit;

    private static int sessionCounter;

    /**
     * 30 minutes in milliseconds: 30 * 60 * 1000 = 1,800,000.
     */
    private final static long TIME_OUT = 30*60*1000; 
    
    public static void setLastLoginTime() {
        lastLoginTime = System.currentTimeMillis();
    }
    
    /**
     * 
     * Check the application need to login again or not.
     *
     * @return - true if need to login again, or false.
     */
    public static boolean isNeedRelogin() {
        long currentTime = System.currentTimeMillis();
        // Until setLastLoginTime() is called, lastLoginTime is 0, so this returns true on the
        // first check.
        if(currentTime - lastLoginTime > TIME_OUT) {
            return true;
        }
        return false;
    }
    
    /**
     * Initialize the AChannelClient with the anonymous credential.
     */
    private static void init() {
        // A new client always starts with the anonymous credential, so needRegister() is true
        // until updateCredential() runs. The user agent is copied once here; a later
        // setUserAgent() does not reach an existing client.
        sClient = new AChannelClient();
        sClient.setUsername(Constant.DEFAULT_USERNAME);
        sClient.setPassword("ANONYMOUS_PASSWORD");

        sClient.setUserAgent(sUserAgent);
    }
    
    /**
     * Cancel the current request, drop the client and clear the cached data.
     */
    public static void destroy() {
        if (sClient != null) {
            // Any request for the current listener is cancelled before the listener is detached,
            // so no result is delivered to it afterwards.
            sClient.cancel(sClient.getListener());
            sClient.setListener(null);
            sClient = null;
        }
        cachedResult = null;
        pendingData = null;
    }
    
    /**
     * Cancel the current request and clear the cached data,
     * but keep the client.
     */
    public static void semiDestory() {
        // Unlike destroy(), the client and its credentials stay, so the next call does not fall
        // back to the anonymous user.
        if (sClient != null) {
            sClient.cancel(sClient.getListener());
            sClient.setListener(null);
        }
        cachedResult = null;
        pendingData = null;
    }
    
    /**
     * Update the current user's credential.
     * @param username 
     * @param password
     */
    public static void updateCredential(String username, String password) {
        if (sClient == null)
            init();
        
        sClient.setUsername(username);
        sClient.setPassword(password);

        // The session is cleared after the credentials change so it is not reused under the new
        // username.
        sClient.clearSession();
    }
    
    /**
     * Update the AChannelClientListener of current AChannelClient.
     * @param listener
     */
    public static void redirect(AChannelClientListener listener) {
        if (sClient == null)
            init();
        
        // Passing the same listener again keeps its in-flight request instead of cancelling it.
        if (sClient.getListener() != listener) {
            sClient.cancel(sClient.getListener());
            sClient.setListener(listener);
        }
    }
    
    /**
     * Check whether the client has no session yet.
     * @return true if needs to do the login process, or false.
     */
    public static boolean needLogin() {
        return sClient == null || TextUtils.isEmpty(sClient.getSessionId());
    }
    
    /**
     * Check the anonymous user needs to do the registration.
     * @return true if needs to do the register process, or false.
     */
    public static boolean needRegister() {
        // With no client yet, the caller is treated as anonymous.
        return sClient == null || Constant.DEFAULT_USERNAME.equals(sClient.getUsername());
    }
    
    /**
     * Get the AChannelClient object.
     * @return the AChannelClient object.
     */
    public static AChannelClient getClient() {
        if (sClient == null) {
            init();
        }
        return sClient;
    }


    /**
     * Login to the server.
     */
    public static void login() {
        if (sClient == null) {
            init();
        }
        // Any request still running for the current listener is cancelled before the login starts.
        sClient.cancel(sClient.getListener());
        sClient.login();
    }
    
    /**
     * Logout from the server.
     */
    public static void logout() {
        if (sClient == null) {
            init();
        }
        sClient.clearSession();
    }
    
    /**
     * Register to the server.
     * @param username
     * @param password
     * @param email
     */
    public static void register(String username, String password, String email) {
        if (sClient == null) {
            init();
        }
        sClient.cancel(sClient.getListener());
        sClient.register(username, password, email);
    }
    /**
     * Request products info from the server.
     * @param localVersion
     * @param type
     * @param size
     * @param start_position
     * @param order
     */
    public static void getProducts(int localVersion, int type, int size, int start_position, int order) {
        if (sClient == null) {
            init();
        }
        sClient.getProducts(localVersion, type, size, start_position, order);
    }
    
    /**
     * Request the download url of a product.
     * @param id
     * @param type
     * @param pay_category
     */
    public static void getDownloadUrl(int id, String type, int pay_category) {
        if (sClient == null) {
            init();
        }
        sClient.getDownloadUrl(id, type, pay_category);
    }
    
    /**
     * Start a login if there is no session yet.
     * @return true if a session already exists, or false.
     */
    private static boolean loginCheck() {
        if (sClient == null) {
            init();
        }
        sClient.cancel(sClient.getListener());
        // Returns false when it had to start a login, and true when a session id already exists.
        if (needLogin()) {
            sClient.login();
            return false;
        } else {
            return true;
        }
    }
    
    public static void restartLastOp() {
    }
    
    public static String getUserAgent() {
        return sUserAgent;
    }
    
    public static void setUserAgent(String userAgent) {
        sUserAgent = userAgent;
    }
    
    public static String getUsername() {
        if (sClient == null) {
            init();
        }
        return sClient.getUsername();
    }
}

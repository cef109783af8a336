/*
 * One instance per process, made on the first getInstance call; it holds the Session, a
 * 16-character random id fixed for the instance's lifetime, and connection settings that other
 * code sets and reads back, such as the device URL, server host and port.
 */
package ralvefen.smartkitty;

import java.security.SecureRandom;

/**
 * Application-wide state: the signed-in session, the key the server encrypts the configuration
 * with, and the configuration that api-auth hands over.
 */
public class App {

    private static final String API_VERSION = "1.0";
    /**
     * 62 characters, so each position of the id is one of 62 equally likely picks from
     * SecureRandom.nextInt(62).
     */
    private static final String SESSION_ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static App instance;

    public final Session session = new Session();

    private final String sessionId;
    private String userAgent, apiKey, deviceUrl, serverHost, sysVersion, sysKey;
    private int port;
    private boolean configured;

    private App() {
        // 16 characters make the AES-128 key the configuration comes encrypted with.
        SecureRandom random = new SecureRandom();
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            id.append(SESSION_ID_CHARS.charAt(random.nextInt(SESSION_ID_CHARS.length())));
        }
        sessionId = id.toString();
    }

    /**
     * Synchronized so two threads calling it first cannot each build an App with a different
     * session id.
     */
    public static synchronized App getInstance() {
        if (instance == null) {
            instance = new App();
        }
        return instance;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getApiVersion() {
        return API_VERSION;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getDeviceUrl() {
        return deviceUrl;
    }

    public void setDeviceUrl(String deviceUrl) {
        this.deviceUrl = deviceUrl;
    }

    public String getServerHost() {
        return serverHost;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    /**
     * Zero until setPort is called.
     */
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setSysVersion(String sysVersion) {
        this.sysVersion = sysVersion;
    }

    public void setSysKey(String sysKey) {
        this.sysKey = sysKey;
    }

    /** True once the configuration from api-auth is in place. */
    public boolean isConfigured() {
        return configured;
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
    }
}

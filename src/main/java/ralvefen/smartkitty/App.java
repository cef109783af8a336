package ralvefen.smartkitty;

import java.security.SecureRandom;

/**
 * Application-wide state: the signed-in session, the key the server encrypts the configuration
 * with, and the configuration that api-auth hands over.
 */
public class App {

    private static final String API_VERSION = "1.0";
    private static final String SESSION_ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static App instance;

    public final Session session = new Session();

    private final String sessionId;
    private String apiKey, appKey, deviceUrl, serverHost, wifiSsid, wifiPassword;
    private int port;
    private boolean flag;

    private App() {
        // 16 characters make the AES-128 key the configuration comes encrypted with.
        SecureRandom random = new SecureRandom();
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            id.append(SESSION_ID_CHARS.charAt(random.nextInt(SESSION_ID_CHARS.length())));
        }
        sessionId = id.toString();
    }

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

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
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

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setWifiSsid(String wifiSsid) {
        this.wifiSsid = wifiSsid;
    }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    /** True once the configuration from api-auth is in place. */
    public boolean getFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}

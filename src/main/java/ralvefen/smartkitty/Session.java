/*
 * Plain holder for the signed-in user, reached as App.getInstance().session: public profile
 * fields, credentials and tokens behind setters, and reset to clear all of them at once.
 */
package ralvefen.smartkitty;

/**
 * The signed-in user: the data login returns, the credentials typed in and the tokens.
 */
public class Session {

    public String id, firstname, lastname, email;

    private String login, password, accessToken, refreshToken;
    private boolean loggedIn;

    /**
     * Sets both at once; setPassword alone replaces only the password and keeps the login.
     */
    public void setCredentials(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /** Forgets the user, as after logout. */
    public void reset() {
        id = firstname = lastname = email = null;
        login = password = accessToken = refreshToken = null;
        loggedIn = false;
    }
}

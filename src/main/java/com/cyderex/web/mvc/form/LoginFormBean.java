package com.cyderex.web.mvc.form;

/**
 * The form bean of the login page: the user name, the password, the URL to go back to and whether
 * the credentials are remembered.
 */
public class LoginFormBean extends AbstractFormBean {
    private static final long serialVersionUID = 1L;

    public String getUserName() {
        // The fields are stored by name in the form bean; the names here are the request parameter
        // names.
        return getString("userName");
    }

    public void setUserName(String userName) {
        set("userName", userName);
    }

    public String getPassword() {
        return getString("password");
    }

    public void setPassword(String password) {
        set("password", password);
    }

    /**
     * Kept as the text posted by the form, not as a boolean.
     */
    public String getRememberCredentials() {
        return getString("rememberCredentials");
    }

    public void setRememberCredentials(String rememberCredentials) {
        set("rememberCredentials", rememberCredentials);
    }
}

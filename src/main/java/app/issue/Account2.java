package app.issue;

/**
 * A digital-ID account as kept on the shelf database: the account id and its password. For the
 * NicoNico sign-in the account is "niconico" and the password holds the refresh token.
 */
public class Account2 {

    public Account2(String account, String password) {
        this.account = account;
        this.password = password;
    }

    public String getAccountId() {
        return account;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        // The password is left out, so it does not show wherever the account is printed.
        return "{ account=" + getAccountId() + " }";
    }

    private String account;
    private String password;
}

/*
 * Mutable bean for one known database: display name, user, password and folder. toString gives
 * only the name, so a list of databases shows names and not passwords.
 */
package cz.valvilio.prf.counter.ui.tab.settings;

/**
 * A database in the list of known databases: its name, user, password and the folder it lies in.
 */
public class Database {

    private String name;
    private String username;
    /**
     * The folder holding the database files.
     */
    private String url;
    /**
     * Starts non-null, so getPassword returns a string until setPassword is given null.
     */
    private String password = "";

    public Database() {
    }

    public Database(String name, String url) {
        this.name = name;
        this.url = url;
    }

    /**
     * Delegates to the two-argument constructor, so the password keeps its default.
     */
    public Database(String name, String username, String url) {
        this(name, url);
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        return name;
    }
}

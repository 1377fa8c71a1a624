// Stand-in for the QuickBlox SDK (not served by any registry): a user account (id, login, password).
package com.quickblox.users.model;

public class QBUser {

    private Integer id;
    private String login;
    private String password;

    public QBUser(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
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
}

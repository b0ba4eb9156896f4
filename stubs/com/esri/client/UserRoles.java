/*
 * Stand-in for the host server's user roles: a user name and its roles.
 */
package com.esri.client;

public class UserRoles {

    private final String userName;
    private final String[] roles;

    public UserRoles(String userName, String[] roles) {
        this.userName = userName;
        this.roles = roles;
    }

    public String getUserName() {
        return userName;
    }

    public String[] getRoles() {
        return roles;
    }
}

/*
 * Plain holder for a user's id, email, username, token and validity date.
 */
package com.dalnetec.cartoon.artphotoeffects.Data.model;

import java.util.Date;

public class User {

    public Long id;
    public String email;
    public String username;
    public String token;

    public Date validUntil;

}

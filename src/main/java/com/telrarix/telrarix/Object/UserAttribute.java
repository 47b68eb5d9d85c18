/*
 * Plain holder of extra user fields: bio, token, gender code, admin flag, account type and email.
 */
package com.telrarix.telrarix.Object;

public class UserAttribute {
    public long bdate;
    public String bio = "";
    public String token = "";
    public int gender = 0;
    public boolean isAdmin = false;
    public UserProfile.AcctType acctType;
    public String email;
}

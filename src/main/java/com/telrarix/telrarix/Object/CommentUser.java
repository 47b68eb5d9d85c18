/*
 * Serializable holder for one comment's text, its author's id and names, image URL and times.
 */
package com.telrarix.telrarix.Object;

import java.io.Serializable;

public class CommentUser implements Serializable{
    public int id = -1;
    public int userid = -1;
    public String when;
    public long date;
    public String comment;
    public String displayName;
    public String profileImageUrl;
    public String userName;
}

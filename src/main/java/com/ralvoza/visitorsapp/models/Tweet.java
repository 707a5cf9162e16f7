/*
 * Public-field holder for one post's date, author, text and link.
 */
package com.ralvoza.visitorsapp.models;

import java.util.Date;

public class Tweet
{
	public Date publicationDate;
    public String author;
	public String text;
	public String link;
}

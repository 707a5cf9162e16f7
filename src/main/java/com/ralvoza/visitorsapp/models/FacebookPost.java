/*
 * Public-field holder for one post's author, time, message, link, picture, like count and loaded
 * image.
 */
package com.ralvoza.visitorsapp.models;

import android.graphics.Bitmap;

import java.util.Date;

public class FacebookPost
{
    public String author;
	public String authorId;
	public Date createdTime;
	public String message;
	public String link;
	public String picture;
	public int likes;
	public Bitmap image;
}

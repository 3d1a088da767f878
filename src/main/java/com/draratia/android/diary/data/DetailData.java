/*
 * Plain holder for one article's detail fields, which other code fills and reads directly.
 */
package com.draratia.android.diary.data;

public class DetailData {
    public String url;
    public int favourite;
    public String title;
    public String author;
    public String date;
    public String body;
    public String siteUrl;

}

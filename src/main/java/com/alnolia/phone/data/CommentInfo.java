/*
 * Holds one page of comments in weibo plus misc data; CommentPageLoader passes it to its handler.
 */
package com.alnolia.phone.data;

/**
 * 评论类,此类用来封装服务器返回评论及其相关信息。
 *
 */
public class CommentInfo {
  public AllInfo misc;//评论的总页数等
  public Comment[] weibo;
  
  /**
   * 此内部类用来封装评论的总页数。
   */
  public class AllInfo{
    public String last_pubtime;
    public int    count;
  }
  
}

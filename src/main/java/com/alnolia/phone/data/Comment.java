/*
 * Plain holder for one comment and its counters. CommentInfo carries an array of these per page,
 * and the comment list rows read only content, userinfo.nickname and pub_time.
 */
package com.alnolia.phone.data;

/**
 * 每个评论的信息封装类。
 */
public class Comment {
  public String _content;
  public String _id;
  public int check_status;// 审核状态：0：待审核，1：已审核，-1：需删除
  public String content;// 评论内容
  public String pub_time;// 发布时间
  public String referid; // 评论的id
  public UserInfo userinfo;// 用户信息
  public int useful_num; // 有用数
  public String userid;
  public String source_id;
  public int source_type;// 是分享出去的()0，10：单集娱乐天堂；11：综合娱乐天堂
  public String subject_id;// 主体id 集id
  public String subject_type;// 主体类型 分享的类型
  public int video_nums;// 视频个数
  public int picture_nums;// 图片个数
  public int comment_count;// 评论数
  public int vote_yes;// 顶的个数
  public int is_vote;// 否读过
  public int fw_count;// 分享的数目
  public int status;
  public String source_pub_time;
}

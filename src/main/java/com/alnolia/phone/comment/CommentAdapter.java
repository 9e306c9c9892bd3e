/*
 * Binds a list of Comment objects to list rows, each row showing the comment text, the author's
 * nickname and the publish time. The adapter keeps the caller's list itself, so addComments
 * appends to that same list. The caller must then call notifyDataSetChanged before the list view
 * shows the new rows.
 */
package com.alnolia.phone.comment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alnolia.phone.data.Comment;
import com.xunlei.kankan.vivo.R;

import java.util.Arrays;
import java.util.List;

public class CommentAdapter extends BaseAdapter {
  private List<Comment> comments;
  private Context context;

  public CommentAdapter(Context context, List<Comment> comments) {
    this.comments = comments;
    this.context = context;
  }

  /**
   * Appends a page's array in order, and a null array is ignored. The list given to the
   * constructor must accept addAll, so it has to be growable.
   */
  public void addComments(Comment[] comments) {
    if (comments != null) {
      this.comments.addAll(Arrays.asList(comments));
    }
  }

  @Override
  public int getCount() {
    return comments != null ? comments.size() : 0;
  }

  @Override
  public Object getItem(int position) {
    return comments != null ? comments.get(position) : null;
  }

  @Override
  public long getItemId(int position) {
    // Ids simply follow list positions.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    // Rows are inflated only when no recycled view is offered. The ViewHolder stored as the tag
    // saves the three findViewById lookups when a row is reused.
    if (convertView == null) {
      convertView = LayoutInflater.from(context).inflate(R.layout.comment_list_item, null);
      holder = new ViewHolder();
      holder.contentView = (TextView) convertView.findViewById(R.id.comment_content);
      holder.userNameView = (TextView) convertView.findViewById(R.id.comment_user_name);
      holder.pubTimeView = (TextView) convertView.findViewById(R.id.comment_pub_time);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    if (comments != null && comments.size() > 0) {
      Comment comment = comments.get(position);
      holder.contentView.setText(comment.content);
      // Every comment must carry userinfo, since its nickname is read directly.
      holder.userNameView.setText(comment.userinfo.nickname);
      holder.pubTimeView.setText(comment.pub_time);
    }
    return convertView;
  }

  class ViewHolder {
    TextView contentView;
    TextView userNameView;
    TextView pubTimeView;
  }
}

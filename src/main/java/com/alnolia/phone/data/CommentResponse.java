/*
 * Wrapper whose only field, data, carries the parsed comment info.
 */
package com.alnolia.phone.data;

/**
 * The comments answer: {"data":{"misc":{...},"weibo":[...]}}.
 */
public class CommentResponse {

	public CommentInfo data;

}

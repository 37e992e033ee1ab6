/*
 * Holds the outcome of a ListFile request: the request itself, a result string and a hasMore flag.
 * toString shows only the result and the flag.
 */
package com.eg.intf3.msg;

import java.io.Serializable;

public class ListFileResult implements Serializable {
	private static final long serialVersionUID = 8274571415678491747L;
	private ListFile request;
	private String resultValue;
	/**
	 * Starts false until a caller sets it.
	 */
	private boolean hasMore=false;

	public ListFile getRequest() {
		return request;
	}

	public void setRequest(ListFile request) {
		this.request = request;
	}

	public String getResultValue() {
		return resultValue;
	}

	public void setResultValue(String resultValue) {
		this.resultValue = resultValue;
	}

	public boolean isHasMore() {
		return hasMore;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ListFileResult [");
		builder.append("resultValue=").append(this.getResultValue());
		builder.append(", hasMore=").append(this.isHasMore());
		builder.append("]");
		return builder.toString();
	}

}

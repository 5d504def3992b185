/*
 * Serializable data holder for a client-type breakdown. It holds the total and valid client
 * counts, plus one ClientListBean for each client status. Each entry carries its count and a
 * percent string, and HeaderView reads the status and count from these entries.
 */
package com.branovel.app.report.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 客户类型占比（Xksup/getClientTypePercent）
 */
public class ClientJsonBean implements Serializable {

	private static final long serialVersionUID = 1L;
	private int client_all_count;
	private int client_valid_count;
	private List<ClientListBean> list;

	public int getClient_all_count() {
		return client_all_count;
	}

	public void setClient_all_count(int client_all_count) {
		this.client_all_count = client_all_count;
	}

	public int getClient_valid_count() {
		return client_valid_count;
	}

	public void setClient_valid_count(int client_valid_count) {
		this.client_valid_count = client_valid_count;
	}

	public List<ClientListBean> getList() {
		return list;
	}

	public void setList(List<ClientListBean> list) {
		this.list = list;
	}

	/**
	 * One status row; percent is held as a String, not a number.
	 */
	public static class ClientListBean implements Serializable {

		private static final long serialVersionUID = 1L;
		private String client_status;
		private int count;
		private String percent;

		public String getClient_status() {
			return client_status;
		}

		public void setClient_status(String client_status) {
			this.client_status = client_status;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public String getPercent() {
			return percent;
		}

		public void setPercent(String percent) {
			this.percent = percent;
		}
	}
}

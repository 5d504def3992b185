/*
 * Data holder for one day's attendance: the date, arrival and leaving times and addresses, and a
 * raw work-day flag read through isWork. id is write-only.
 */
package com.branovel.app.domain;

public class Checkin {

	private String id;
	private String date;
	private String arriveTime;
	private String leaveTime;
	private String arriveAddress;
	private String leaveAddress;

	public void setId(String id) {
		this.id = id;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getArriveTime() {
		return arriveTime;
	}

	public void setArriveTime(String arriveTime) {
		this.arriveTime = arriveTime;
	}

	public String getLeaveTime() {
		return leaveTime;
	}

	public void setLeaveTime(String leaveTime) {
		this.leaveTime = leaveTime;
	}

	public String getArriveAddress() {
		return arriveAddress;
	}

	public void setArriveAddress(String arriveAddress) {
		this.arriveAddress = arriveAddress;
	}

	public String getLeaveAddress() {
		return leaveAddress;
	}

	public void setLeaveAddress(String leaveAddress) {
		this.leaveAddress = leaveAddress;
	}
	/**
	 * Raw flag string as passed to setWork.
	 */
	private String work;

	// iswork："1" 为工作日，"0" 为休息日
	public boolean isWork() {
		// Anything other than "0" counts as a work day, including null. Example: "1" gives true,
		// "0" gives false, and an unset flag gives true.
		return !"0".equals(work);
	}

	public void setWork(String work) {
		this.work = work;
	}
}

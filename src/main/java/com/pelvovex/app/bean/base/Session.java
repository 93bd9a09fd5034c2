package com.pelvovex.app.bean.base;

/** The signed-in customer of this run. */
public class Session {
	private StaffInfo staffInfo;

	public StaffInfo getStaffInfo() {
		return staffInfo;
	}

	public void setStaffInfo(StaffInfo staffInfo) {
		this.staffInfo = staffInfo;
	}
}

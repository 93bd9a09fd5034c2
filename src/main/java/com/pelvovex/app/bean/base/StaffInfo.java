package com.pelvovex.app.bean.base;

/** The customer: name, id and password as login gives them. */
public class StaffInfo {
	private String staffName;
	private String staffId;
	private String password;

	public void setStaffName(String staffName) {
		this.staffName = staffName;
	}

	public void setStaffId(String staffId) {
		this.staffId = staffId;
	}

	public String getStaffId() {
		return staffId;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}

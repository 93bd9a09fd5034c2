/*
 * Mutable holder for one delivery address. It keeps the province and city each as an id and a name
 * side by side, plus the street detail, postal code and two phone numbers, with a plain getter and
 * setter per field and no validation.
 */
package com.pelvovex.app.bean.base;

/**
 * 我的收货地址
 */
public class AppMyAddress {
	private String addressId;
	private String firstName;
	/**
	 * An int, so an id that was never set reads 0, while the name fields read null.
	 */
	private int provinceId;
	private String provinceName;
	private int cityId;
	private String cityName;
	private String detailAddress;
	private String postalCode;
	/**
	 * Two separate numbers are kept, phoneNo and telephoneNo; neither is required by this class.
	 */
	private String phoneNo;
	private String telephoneNo;

	public String getAddressId() {
		return addressId;
	}

	public void setAddressId(String addressId) {
		this.addressId = addressId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public int getProvinceId() {
		return provinceId;
	}

	public void setProvinceId(int provinceId) {
		this.provinceId = provinceId;
	}

	public String getProvinceName() {
		return provinceName;
	}

	public void setProvinceName(String provinceName) {
		this.provinceName = provinceName;
	}

	public int getCityId() {
		return cityId;
	}

	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getDetailAddress() {
		return detailAddress;
	}

	public void setDetailAddress(String detailAddress) {
		this.detailAddress = detailAddress;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public String getTelephoneNo() {
		return telephoneNo;
	}

	public void setTelephoneNo(String telephoneNo) {
		this.telephoneNo = telephoneNo;
	}
}

/*
 * Mutable holder for one car: brand, series and model, each as an id with a name, plus plate, year
 * and a time stamp. EbizDB.addMyCar and getMyCar map every field one to one onto a my_car column,
 * so a new field needs a column and both methods changed.
 */
package com.pelvovex.app.bean.base;

/**
 * 我的车辆：品牌、车系、车型与车牌
 */
public class AppMyCar {
	private String custCmId;
	private String brandId;
	private String brandName;
	private String seriesId;
	private String seriesName;
	private String modelId;
	private String modelName;
	private String plateNum;
	private String carYear;
	/**
	 * Stored as text in the opt_time column, in whatever format the caller gives.
	 */
	private String optTime;

	public String getCustCmId() {
		return custCmId;
	}

	public void setCustCmId(String custCmId) {
		this.custCmId = custCmId;
	}

	public String getBrandId() {
		return brandId;
	}

	public void setBrandId(String brandId) {
		this.brandId = brandId;
	}

	public String getBrandName() {
		return brandName;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	public String getSeriesId() {
		return seriesId;
	}

	public void setSeriesId(String seriesId) {
		this.seriesId = seriesId;
	}

	public String getSeriesName() {
		return seriesName;
	}

	public void setSeriesName(String seriesName) {
		this.seriesName = seriesName;
	}

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public String getPlateNum() {
		return plateNum;
	}

	public void setPlateNum(String plateNum) {
		this.plateNum = plateNum;
	}

	public String getCarYear() {
		return carYear;
	}

	public void setCarYear(String carYear) {
		this.carYear = carYear;
	}

	public String getOptTime() {
		return optTime;
	}

	public void setOptTime(String optTime) {
		this.optTime = optTime;
	}
}

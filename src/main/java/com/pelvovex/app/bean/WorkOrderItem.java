/*
 * Gson data holder for one step of a work order: it binds JSON keys such as orderFlowId,
 * finishWorkerImg and createdStamp to differently named fields, and its accessors only read and
 * write them.
 */
package com.pelvovex.app.bean;

import com.google.gson.annotations.SerializedName;

public class WorkOrderItem {

    /**
     * An int here, unlike OrderListItem's String orderId, so a missing key gives 0 rather than
     * null.
     */
    @SerializedName("orderId")
    private int orderId;

    @SerializedName("orderFlowId")
    private String workOrderId;

    /**
     * tacheCode and tacheName both come through as plain strings, with no check that they agree.
     */
    @SerializedName("tacheCode")
    private String tacheCode;

    @SerializedName("tacheName")
    private String tacheName;

    @SerializedName("partyName")
    private String partyName;

    /**
     * The JSON key finishWorkerImg fills workerImg; the value is stored as sent, with no URL or
     * path check.
     */
    @SerializedName("finishWorkerImg")
    private String workerImg;

    @SerializedName("dealState")
    private String dealState;

    @SerializedName("dealResult")
    private String dealResult;

    /**
     * createdStamp is read into createdDate as text, so a numeric stamp would arrive as its
     * digits, not a date.
     */
    @SerializedName("createdStamp")
    private String createdDate;

    public String getWorkOrderId() {
        return workOrderId;
    }

    public void setWorkOrderId(String workOrderId) {
        this.workOrderId = workOrderId;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public String getTacheName() {
        return tacheName;
    }

    public void setTacheName(String tacheName) {
        this.tacheName = tacheName;
    }

    public String getTacheCode() {
        return tacheCode;
    }

    public void setTacheCode(String tacheCode) {
        this.tacheCode = tacheCode;
    }

    public String getPartyName() {
        return partyName;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public String getWorkerImg() {
        return workerImg;
    }

    public void setWorkerImg(String workerImg) {
        this.workerImg = workerImg;
    }

    public String getDealState() {
        return dealState;
    }

    public void setDealState(String dealState) {
        this.dealState = dealState;
    }

    public String getDealResult() {
        return dealResult;
    }

    public void setDealResult(String dealResult) {
        this.dealResult = dealResult;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }
}

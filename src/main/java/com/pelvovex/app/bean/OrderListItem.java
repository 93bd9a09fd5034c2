/*
 * Gson data holder for one order row in a list: each field reads one JSON key, several under a
 * different Java name, and the getters and setters just read and write those fields without
 * checks. Only storeId is numeric; dates, prices and states are kept as the text received, so
 * callers parse them before comparing or formatting.
 */
package com.pelvovex.app.bean;

import com.google.gson.annotations.SerializedName;

public class OrderListItem {
    /**
     * A String here but an int in WorkOrderItem, so matching the two needs a conversion.
     */
    @SerializedName("orderId")
    private String orderId;

    /**
     * An int, so a missing key leaves 0 and a non-numeric value makes the Gson parse throw.
     */
    @SerializedName("storeId")
    private int storeId;

    /**
     * Free text as received; no set of allowed values is enforced here.
     */
    @SerializedName("optionState")
    private String optionState;

    @SerializedName("orderState")
    private String orderState;

    @SerializedName("customerId")
    private String customerId;

    /**
     * Read from orderFlowId into workOrderId, the same pairing WorkOrderItem uses. Renaming the
     * Java field leaves parsing unchanged, since Gson goes by the annotation; editing the
     * annotation changes which key is read.
     */
    @SerializedName("orderFlowId")
    private String workOrderId;

    @SerializedName("tacheName")
    private String tacheName;

    @SerializedName("workOrderStatus")
    private String workOrderStatus;

    @SerializedName("storeName")
    private String storeName;

    @SerializedName("storePhone")
    private String storePhone;

    @SerializedName("storeAddr")
    private String storeAddr;

    @SerializedName("svrCode")
    private String svrCode;

    /**
     * Kept as the received text, so sorting by it is by characters, not by time.
     */
    @SerializedName("createdDate")
    private String createdDate;

    @SerializedName("orderServiceName")
    private String proName;

    @SerializedName("orderClass")
    private String orderType;

    /**
     * Like createdDate, a raw string; if the key is absent the field stays null.
     */
    @SerializedName("bookDate")
    private String bookDate;

    /**
     * productId and productSkuId arrive as strings even if the JSON sends numbers, because Gson's
     * String reading accepts a number literal.
     */
    @SerializedName("productId")
    private String prodId;

    @SerializedName("orderCode")
    private String orderCode;

    @SerializedName("productSkuId")
    private String prodSkuId;

    /**
     * The total from dGrandTotal stays a String, so its digits are kept as received and must be
     * parsed before any arithmetic.
     */
    @SerializedName("dGrandTotal")
    private String orderPrice;

    public String getBookDate() {
        return bookDate;
    }

    public void setBookDate(String bookDate) {
        this.bookDate = bookDate;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public int getStoreId() {
        return storeId;
    }

    public void setStoreId(int storeId) {
        this.storeId = storeId;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getStoreAddr() {
        return storeAddr;
    }

    public void setStoreAddr(String storeAddr) {
        this.storeAddr = storeAddr;
    }

    public String getStorePhone() {
        return storePhone;
    }

    public void setStorePhone(String storePhone) {
        this.storePhone = storePhone;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getSvrCode() {
        return svrCode;
    }

    public void setSvrCode(String svrCode) {
        this.svrCode = svrCode;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getProName() {
        return proName;
    }

    public void setProName(String proName) {
        this.proName = proName;
    }

    public String getWorkOrderId() {
        return workOrderId;
    }

    public void setWorkOrderId(String workOrderId) {
        this.workOrderId = workOrderId;
    }

    public String getTacheName() {
        return tacheName;
    }

    public void setTacheName(String tacheName) {
        this.tacheName = tacheName;
    }

    public String getWorkOrderStatus() {
        return workOrderStatus;
    }

    public void setWorkOrderStatus(String workOrderStatus) {
        this.workOrderStatus = workOrderStatus;
    }

    public String getOptionState() {
        return optionState;
    }

    public void setOptionState(String optionState) {
        this.optionState = optionState;
    }

    public String getOrderState() {
        return orderState;
    }

    public void setOrderState(String orderState) {
        this.orderState = orderState;
    }

    public String getProdId() {
        return prodId;
    }

    public void setProdId(String prodId) {
        this.prodId = prodId;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public String getProdSkuId() {
        return prodSkuId;
    }

    public void setProdSkuId(String prodSkuId) {
        this.prodSkuId = prodSkuId;
    }

    public String getOrderPrice() {
        return orderPrice;
    }

    public void setOrderPrice(String orderPrice) {
        this.orderPrice = orderPrice;
    }
}

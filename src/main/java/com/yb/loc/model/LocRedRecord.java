/*
 * Holds one sent location red packet as plain fields with getters and setters. money and
 * createTime are kept as the strings received, with no parsing. status is kept as a number next to
 * statusDesc, its readable text.
 */
package com.yb.loc.model;

/**
 * One sent location red packet from getRouteList.
 */
public class LocRedRecord {
    private int id;
    private String name;
    private String money;
    private int status;
    private String statusDesc;
    /**
     * Kept as text, so no date parsing or time-zone change happens here.
     */
    private String createTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public void setStatusDesc(String statusDesc) {
        this.statusDesc = statusDesc;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}

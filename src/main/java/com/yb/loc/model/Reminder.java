/*
 * Holds one reminder as plain fields. arrive and leave keep the ints received, and isArrive and
 * isLeave turn them into booleans by testing for exactly 1: 1 gives true, while 0, 2 or -1 all
 * give false.
 */
package com.yb.loc.model;

/**
 * One arrive/leave reminder from getAppointmentList. The flags arrive as 0/1.
 */
public class Reminder {
    private int id;
    private String phone;
    private String name;
    private double lat;
    private double lng;
    private String locAddr;
    /**
     * Raw flag as received; isArrive is how it is read as a boolean.
     */
    private int arrive;
    private int leave;

    public void setId(int id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getLocAddr() {
        return locAddr;
    }

    public void setLocAddr(String locAddr) {
        this.locAddr = locAddr;
    }

    public boolean isArrive() {
        return arrive == 1;
    }

    public void setArrive(int arrive) {
        this.arrive = arrive;
    }

    public boolean isLeave() {
        return leave == 1;
    }

    public void setLeave(int leave) {
        this.leave = leave;
    }
}

/*
 * Holds one buy option as plain fields; the class does no computing. Two getters read fields under
 * display names: getTopRedText returns fav and getExpireText returns subType. Those two fields are
 * written through setFav and setSubType and read, in this class, only through the display getters.
 * amount and days are ints, while both prices stay strings as received.
 */
package com.yb.loc.model;

/**
 * One buy option from the binfo list. fav is shown as the top red text and subType as the
 * expire text.
 */
public class PayProduct {
    /**
     * Kept on each option, so a list of options carries which one is picked; nothing here stops
     * two options from being selected at once.
     */
    private boolean selected;
    private int type;
    private int amount;
    private int days;
    /**
     * Prices stay text, so no rounding or currency formatting happens in this class.
     */
    private String originalPrice;
    private String unitPrice;
    private String subType;
    private String name;
    private String fav;
    private String rightRedText;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public String getOriginalPrice() {
        return originalPrice;
    }

    public void setOriginalPrice(String originalPrice) {
        this.originalPrice = originalPrice;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFav(String fav) {
        this.fav = fav;
    }

    public String getRightRedText() {
        return rightRedText;
    }

    public void setRightRedText(String rightRedText) {
        this.rightRedText = rightRedText;
    }

    /**
     * Same value as fav; null if setFav was never called.
     */
    public String getTopRedText() {
        return fav;
    }

    /**
     * Same value as subType; null if setSubType was never called.
     */
    public String getExpireText() {
        return subType;
    }
}

/*
 * Plain, non-serializable record for one recharge option: its id, type, count, price, app id and
 * title. It can write all of these fields to the log in one line through logDetails.
 */
package com.telnero.ecard.model.card2;

import com.telnero.ecard.framework.util.Logger;

public class RechargeRule {
    private int id;
    private int type;
    private int num;
    /**
     * Held as a double, so it prints in Java's double form in logDetails, for example 6.0 rather
     * than 6.
     */
    private double price;
    private String appId;
    private String title;

    public int getId() {
        return id;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    /**
     * Builds one line from the getters and logs it at error level under the caller's tag. Null
     * appId or title print as "null".
     */
    public void logDetails(String tag) {
        Logger.error(tag, "Rechargerule： the id is: " + getId() + "" +
                " the type is: " + getType() + " the num is: " + getNum() + " the price is: " + getPrice() + "" +
                " the appid is: " + getAppId() + " the title is: " + getTitle());
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public double getPrice() {
        return price;
    }

    public String getAppId() {
        return appId;
    }

    public String getTitle() {
        return title;
    }
}

/*
 * Mutable record of five public strings describing an application. Every field has a setter, but
 * only appId and appDesc have getters, so the others are read as fields.
 */
package com.unionpay.tsmservice.union;

public class AppInfo {
    public String appId;
    public String appName;
    public String appIcon;
    public String appDesc;
    public String providerName;

    public String getAppId(){
        return appId;
    }

    public void setAppId(String id){
        appId = id;
    }

    public String getAppDesc(){
        return appDesc;
    }
    public void setAppName(String name){
        appName = name;
    }
    public void setAppIcon(String icon){
        appIcon = icon;
    }

    public void setAppDesc(String desc){
        appDesc = desc;
    }

    public void setProviderName(String name){
        providerName = name;
    }

    @Override
    public String toString(){
        // Delegates to Object.toString, so the result shows the class name and hash code, not the
        // field values.
        return super.toString();
    }
}

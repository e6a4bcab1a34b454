/*
 * Holds three strings, key, unionpayversion and version, with plain getters and setters. Nothing
 * is checked or derived, and each value stays null until its setter is called.
 */
package com.unionpay.tsmservice.model;

public class UnionVersion
{

    private String key;
    private String unionpayversion;
    private String version;



    public String getKey()
    {
        return key;
    }


    public String getUnionpayversion()
    {
        return unionpayversion;
    }


    public String getVersion()
    {
        return version;
    }


    public void setKey(String key)
    {
        this.key = key;
    }


    public void setUnionpayversion(String unionpayversion)
    {
        this.unionpayversion = unionpayversion;
    }


    public void setVersion(String version)
    {
        this.version = version;
    }
}

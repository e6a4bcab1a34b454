package com.unionpay.tsmservice.model;

/**
 * A bank's customer-service number, found by a part of the issuer's name.
 */
public class BankHotline
{
    private String bankName;
    private String hotline;

    public BankHotline(String bankName, String hotline)
    {
        this.bankName = bankName;
        this.hotline = hotline;
    }

    public String getBankName()
    {
        return bankName;
    }

    public String getHotline()
    {
        return hotline;
    }
}

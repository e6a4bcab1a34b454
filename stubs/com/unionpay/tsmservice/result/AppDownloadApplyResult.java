// Stand-in for the UnionPay TSM add-on SDK's AppDownloadApplyResult (com.unionpay.tsmservice, not served).
// The stand-in does not answer this request; the app only names the class.
package com.unionpay.tsmservice.result;

public class AppDownloadApplyResult {
}

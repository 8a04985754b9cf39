/*
 * Mutable pair of the invoice PC page address and its socket session address, filled through
 * setters and returned by InvoiceForPCServiceImpl.getFrameParam.
 */
package kd.pmgt.pmbs.business.invoicecloud;

/**
 * 发票PC页面参数：页面地址及WS会话地址
 */
public class IFrameParam {

    // 页面地址
    private String url;

    // WS会话地址
    private String socketUrl;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSocketUrl() {
        return socketUrl;
    }

    public void setSocketUrl(String socketUrl) {
        this.socketUrl = socketUrl;
    }
}

/*
 * Immutable bundle of what an invoice import needs: the invoice cloud configuration record, the
 * bill number, the bill id kept as a String, and the organisation.
 */
package kd.pmgt.pmbs.business.invoicecloud;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 导入发票参数：发票云配置、单据及组织
 */
public class ImportInvoiceParam {

    // 发票云配置（client_id、client_secret、taxregnum）
    private final DynamicObject invoiceCloudConfig;

    // 单据编号
    private final String billNo;

    // 单据ID
    private final String billId;

    // 组织
    private final DynamicObject org;

    /**
     * No argument is checked. The records are kept as passed, and an empty bill id is accepted as
     * it is.
     */
    public ImportInvoiceParam(DynamicObject invoiceCloudConfig, String billNo, String billId, DynamicObject org) {
        this.invoiceCloudConfig = invoiceCloudConfig;
        this.billNo = billNo;
        this.billId = billId;
        this.org = org;
    }

    public DynamicObject getInvoiceCloudConfig() {
        return invoiceCloudConfig;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getBillId() {
        return billId;
    }

    public DynamicObject getOrg() {
        return org;
    }
}

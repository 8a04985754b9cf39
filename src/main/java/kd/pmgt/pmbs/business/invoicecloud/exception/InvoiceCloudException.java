package kd.pmgt.pmbs.business.invoicecloud.exception;

/**
 * 发票云异常
 */
public class InvoiceCloudException extends Exception {
}

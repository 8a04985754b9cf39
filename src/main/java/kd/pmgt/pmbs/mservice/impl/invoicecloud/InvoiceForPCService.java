package kd.pmgt.pmbs.mservice.impl.invoicecloud;

import kd.bos.form.IFormView;
import kd.pmgt.pmbs.business.invoicecloud.IFrameParam;
import kd.pmgt.pmbs.business.invoicecloud.ImportInvoiceParam;
import kd.pmgt.pmbs.business.invoicecloud.exception.InvoiceCloudException;

/**
 * 发票云PC端选票服务
 */
public interface InvoiceForPCService {

    /**
     * 获取发票PC选票页面及WS会话地址
     */
    IFrameParam getFrameParam(ImportInvoiceParam params, IFormView formView) throws InvoiceCloudException;
}

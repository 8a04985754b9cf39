/*
 * Top-level request for refund, renote and their cancellations, holding the refund bills; the list
 * starts null.
 */
package kd.pmgt.pmbs.mservice.impl.paywriteback.base;

import java.util.List;

/**
 * 退款、退票及其取消的反写请求对象
 */
public class RefundRenoteOrCancelParam {

    // 退款单据信息
    private List<RefundPayBillInfo> refundPayInfos;

    public List<RefundPayBillInfo> getRefundPayInfos() {
        return refundPayInfos;
    }

    public void setRefundPayInfos(List<RefundPayBillInfo> refundPayInfos) {
        this.refundPayInfos = refundPayInfos;
    }
}

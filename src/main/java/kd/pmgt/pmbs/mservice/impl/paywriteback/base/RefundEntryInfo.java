/*
 * One refunded row of a refund bill: its entry id, its refund amount and the source rows it came
 * from. Plain bean with no checks; every field starts null until it is set and is stored as given.
 */
package kd.pmgt.pmbs.mservice.impl.paywriteback.base;

import java.math.BigDecimal;
import java.util.List;

/**
 * 退款单据明细信息
 */
public class RefundEntryInfo {

    // 单据分录ID
    private Long targetEntryPk;

    // 退款金额
    private BigDecimal refundAmt;

    // 分录的源单信息
    private List<SourceBillInfo> sourceInfos;

    public Long getTargetEntryPk() {
        return targetEntryPk;
    }

    public void setTargetEntryPk(Long targetEntryPk) {
        this.targetEntryPk = targetEntryPk;
    }

    public BigDecimal getRefundAmt() {
        return refundAmt;
    }

    public void setRefundAmt(BigDecimal refundAmt) {
        this.refundAmt = refundAmt;
    }

    public List<SourceBillInfo> getSourceInfos() {
        return sourceInfos;
    }

    public void setSourceInfos(List<SourceBillInfo> sourceInfos) {
        this.sourceInfos = sourceInfos;
    }
}

/*
 * A plain holder for the refund-related figures of one source bill: its key and type, the refunded
 * and remaining totals, its entries and a per-key refund amount map. It only stores values through
 * getters and setters and computes or checks nothing.
 */
package kd.pmgt.pmbs.mservice.impl.paywriteback.base;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * 退款相关的源单账面信息对象
 */
public class RefundPayBillInfo {

    // 源单标识
    private String targetBillType;

    // 源单ID
    private long targetPk;

    // 源单已退款总金额
    private BigDecimal totalRefundedAmt;

    // 源单剩余可退款金额
    private BigDecimal totalRemainRefundAmt;

    // 源单明细信息
    private List<RefundEntryInfo> entryInfos;

    // 源单退款金额
    Map<Object, BigDecimal> refundAmountMap;

    public String getTargetBillType() {
        return targetBillType;
    }

    public void setTargetBillType(String targetBillType) {
        this.targetBillType = targetBillType;
    }

    /**
     * A primitive long, so an unset key reads as 0 rather than null.
     */
    public long getTargetPk() {
        return targetPk;
    }

    public void setTargetPk(long targetPk) {
        this.targetPk = targetPk;
    }

    public BigDecimal getTotalRefundedAmt() {
        return totalRefundedAmt;
    }

    public void setTotalRefundedAmt(BigDecimal totalRefundedAmt) {
        this.totalRefundedAmt = totalRefundedAmt;
    }

    public BigDecimal getTotalRemainRefundAmt() {
        return totalRemainRefundAmt;
    }

    public void setTotalRemainRefundAmt(BigDecimal totalRemainRefundAmt) {
        this.totalRemainRefundAmt = totalRemainRefundAmt;
    }

    public List<RefundEntryInfo> getEntryInfos() {
        return entryInfos;
    }

    public void setEntryInfos(List<RefundEntryInfo> entryInfos) {
        this.entryInfos = entryInfos;
    }

    /**
     * Keys are typed as Object, so callers must read with the same key type they used when filling
     * the map.
     */
    public Map<Object, BigDecimal> getRefundAmountMap() {
        return refundAmountMap;
    }

    public void setRefundAmountMap(Map<Object, BigDecimal> refundAmountMap) {
        this.refundAmountMap = refundAmountMap;
    }
}

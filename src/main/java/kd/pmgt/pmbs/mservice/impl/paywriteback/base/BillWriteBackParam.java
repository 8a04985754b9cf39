/*
 * Carries one write-back request on the bill path: the operation code plus a BillInfo snapshot of
 * the bill that triggered it. The dispatcher fills it from the request map by copying fields out
 * of the bill and keeping the bill object itself, then hands it to the subclass hooks. The nested
 * class's setters return the instance, so its fields can be set in one chain.
 */
package kd.pmgt.pmbs.mservice.impl.paywriteback.base;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据反写数据实体对象
 * 包含触发反写的单据操作，以及该单据当前数据：ID，业务日期等数据
 */
public class BillWriteBackParam {

    // 单据操作
    private String operate;

    // 单据数据
    private BillInfo bill;

    /**
     * The raw operation code as received. It is not checked against the enum until dispatch, so it
     * may hold a value that no constant matches.
     */
    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public BillInfo getBill() {
        return bill;
    }

    public void setBill(BillInfo payBill) {
        this.bill = payBill;
    }

    /**
     * A plain mutable holder with no validation. Any field not set stays null, or false for the
     * currency flag.
     */
    public static class BillInfo {

        // 单据ID
        private Long billId;

        // 单据编号
        private String billNo;

        // 单据金额
        private BigDecimal amount;

        // 单据业务日期
        private Date bizDate;

        // 源单ID
        private Long sourceBillId;

        // 源单标识
        private String sourceBillType;

        // 源单编号
        private String sourceBillNumber;

        // 是否不同币别
        private boolean isDiffCur;

        /**
         * Not filled by the dispatcher's list path, so it stays null unless a hook sets it.
         */
        private BigDecimal dpAmt;

        // 币别ID
        private Long currencypk;

        /**
         * The loaded bill object the other fields were copied from, so hooks can read fields that
         * were not copied into this holder.
         */
        private DynamicObject targetBill;

        public Long getBillId() {
            return billId;
        }

        public BillInfo setBillId(Long billId) {
            this.billId = billId;
            return this;
        }

        public String getBillNo() {
            return billNo;
        }

        public BillInfo setBillNo(String billNo) {
            this.billNo = billNo;
            return this;
        }

        /**
         * Null unless the source type is one of the two the dispatcher handles.
         */
        public BigDecimal getAmount() {
            return amount;
        }

        public BillInfo setAmount(BigDecimal amount) {
            this.amount = amount;
            return this;
        }

        public Date getBizDate() {
            return bizDate;
        }

        public BillInfo setBizDate(Date bizDate) {
            this.bizDate = bizDate;
            return this;
        }

        public Long getSourceBillId() {
            return sourceBillId;
        }

        public BillInfo setSourceBillId(Long sourceBillId) {
            this.sourceBillId = sourceBillId;
            return this;
        }

        public String getSourceBillType() {
            return sourceBillType;
        }

        public BillInfo setSourceBillType(String sourceBillType) {
            this.sourceBillType = sourceBillType;
            return this;
        }

        public String getSourceBillNumber() {
            return sourceBillNumber;
        }

        public BillInfo setSourceBillNumber(String sourceBillNumber) {
            this.sourceBillNumber = sourceBillNumber;
            return this;
        }

        /**
         * The dispatcher's list path leaves this false.
         */
        public boolean isDiffCur() {
            return isDiffCur;
        }
        
        public BillInfo setDiffCur(boolean diffCur) {
            isDiffCur = diffCur;
            return this;
        }

        public BigDecimal getDpAmt() {
            return dpAmt;
        }

        public BillInfo setDpAmt(BigDecimal dpAmt) {
            this.dpAmt = dpAmt;
            return this;
        }

        public Long getCurrencypk() {
            return currencypk;
        }

        public BillInfo setCurrencypk(Long currencypk) {
            this.currencypk = currencypk;
            return this;
        }

        public DynamicObject getTargetBill() {
            return targetBill;
        }

        public BillInfo setTargetBill(DynamicObject targetBill) {
            this.targetBill = targetBill;
            return this;
        }
    }
}

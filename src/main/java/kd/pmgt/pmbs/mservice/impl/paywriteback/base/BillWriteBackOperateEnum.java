/*
 * Lists the write-back operation codes, each pairing the string value carried in request
 * parameters with a localized display name. getByValue maps a code back to its constant by exact,
 * case-sensitive comparison, and getName turns a code into its display name. The dispatcher uses
 * getByValue to pick a hook.
 */
package kd.pmgt.pmbs.mservice.impl.paywriteback.base;

import kd.bos.base.utils.msg.MultiLangEnumBridge;

/**
 * 单据反写业务操作枚举类
 * 提供反写业务操作的编码转换，以及单据反写业务操作枚举值提供
 */
public enum BillWriteBackOperateEnum {

    // 保存单据
    SAVE("save", new MultiLangEnumBridge("保存", "BillWriteBackOperateEnum_0", "pmgt-pmbs-mservice")),
    // 提交单据
    SUBMIT("submit", new MultiLangEnumBridge("提交", "BillWriteBackOperateEnum_1", "pmgt-pmbs-mservice")),
    // 撤销单据
    UNSUBMIT("unsubmit", new MultiLangEnumBridge("撤销", "BillWriteBackOperateEnum_2", "pmgt-pmbs-mservice")),
    // 审核单据
    AUDIT("audit", new MultiLangEnumBridge("审核", "BillWriteBackOperateEnum_3", "pmgt-pmbs-mservice")),
    // 反审核单据
    UNAUDIT("unaudit", new MultiLangEnumBridge("反审核", "BillWriteBackOperateEnum_4", "pmgt-pmbs-mservice")),
    // 删除单据
    DELETE("delete", new MultiLangEnumBridge("删除","BillWriteBackOperateEnum_5", "pmgt-pmbs-mservice")),
    // 付款
    PAY("pay", new MultiLangEnumBridge("付款", "BillWriteBackOperateEnum_6", "pmgt-pmbs-mservice")),
    // 取消付款
    CANCELPAY("cancelPay", new MultiLangEnumBridge("取消付款", "BillWriteBackOperateEnum_7", "pmgt-pmbs-mservice")),
    // 退单
    CHARGEBACK("chargeback", new MultiLangEnumBridge("退单", "BillWriteBackOperateEnum_8", "pmgt-pmbs-mservice")),
    // 退款
    REFUND("refund", new MultiLangEnumBridge("退款", "BillWriteBackOperateEnum_9", "pmgt-pmbs-mservice")),
    // 退票
    RENOTE("renote", new MultiLangEnumBridge("退票", "BillWriteBackOperateEnum_10", "pmgt-pmbs-mservice")),
    // 取消退款
    CANCELREFUND("cancelRefund", new MultiLangEnumBridge("取消退款", "BillWriteBackOperateEnum_11", "pmgt-pmbs-mservice")),
    // 取消退票
    CANCELRENOTE("cancelRenote", new MultiLangEnumBridge("取消退票", "BillWriteBackOperateEnum_12", "pmgt-pmbs-mservice")),
    // 收款
    RECEIVE("receive",new MultiLangEnumBridge("收款", "BillWriteBackOperateEnum_13", "pmgt-pmbs-mservice")),
    // 取消收款
    CANCELRECEIVE("cancelreceive",new MultiLangEnumBridge("取消收款", "BillWriteBackOperateEnum_14", "pmgt-pmbs-mservice")),
    // 提交校验
    SUBMITVALIDATE("submitValidate", new MultiLangEnumBridge("提交校验", "BillWriteBackOperateEnum_15", "pmgt-pmbs-mservice")),
    // 保存校验
    SAVEVALIDATE("saveValidate", new MultiLangEnumBridge("保存校验", "BillWriteBackOperateEnum_16", "pmgt-pmbs-mservice")),
    // 付款校验
    PAYVALIDATE("payValidate", new MultiLangEnumBridge("付款校验", "BillWriteBackOperateEnum_17", "pmgt-pmbs-mservice")),
    // 退款校验、退票校验
    REFUNDVALIDATE("refundValidate", new MultiLangEnumBridge("退款校验", "BillWriteBackOperateEnum_18", "pmgt-pmbs-mservice")),
    /**
     * Dispatched together with REFUNDVALIDATE to a single refund-path hook.
     */
    RENOTEVALIDATE("renoteValidate", new MultiLangEnumBridge("退票校验", "BillWriteBackOperateEnum_19", "pmgt-pmbs-mservice")),
    // 取消付款校验
    CANCELPAYVALIDATE("cancelPayValidate", new MultiLangEnumBridge("取消付款校验", "BillWriteBackOperateEnum_20", "pmgt-pmbs-mservice")),
    // 取消退票校验
    CANCELRENOTEVALIDATE("cancelRenoteValidate", new MultiLangEnumBridge("取消退票校验", "BillWriteBackOperateEnum_21", "pmgt-pmbs-mservice")),
    // 取消退款校验
    CANCELREFUNDVALIDATE("cancelRefundValidate", new MultiLangEnumBridge("取消退款校验", "BillWriteBackOperateEnum_22", "pmgt-pmbs-mservice")),
    // 收款校验
    RECEIVEVALIDATE("recSureValidate",new MultiLangEnumBridge("收款校验", "BillWriteBackOperateEnum_23", "pmgt-pmbs-mservice")),
    // 取消收款校验
    CANCELRECEIVEVALIDATE("unSettleValidate",new MultiLangEnumBridge("取消收款校验", "BillWriteBackOperateEnum_24", "pmgt-pmbs-mservice"));

    /**
     * The code that getByValue matches, while the bridge holds the localized label.
     */
    private String value;

    private MultiLangEnumBridge bridge;

    private BillWriteBackOperateEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public MultiLangEnumBridge getBridge() { return bridge; }

    /**
     * Scans all constants in declaration order and returns the first whose value equals the
     * argument exactly. For example, "cancelPay" gives CANCELPAY, while "cancelpay" or null gives
     * null. Because the values are distinct, at most one constant matches.
     */
    public static BillWriteBackOperateEnum getByValue(String value) {
        for (BillWriteBackOperateEnum operateEnum : values()) {
            if (operateEnum.getValue().equals(value)) {
                return operateEnum;
            }
        }
        return null;
    }

    /**
     * 根据value值获取对应的操作枚举名称，未找到对应枚举时返回""
     */
    public static String getName(String value) {
        BillWriteBackOperateEnum operateEnum = BillWriteBackOperateEnum.getByValue(value);
        // For example, "pay" yields the localized label of PAY, and "unknown" yields "".
        return operateEnum != null ? operateEnum.getBridge().loadKDString() : "";
    }
}

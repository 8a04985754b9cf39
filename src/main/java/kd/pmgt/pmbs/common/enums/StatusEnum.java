/*
 * Bill status codes; only the audited status, stored as "C", is defined.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 单据状态枚举
 */
public enum StatusEnum {

    // 已审核
    CHECKED("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Maps the three budget control targets to the string codes stored in registrations, such as
 * "occupy" in the tests, and looks a target up from its code.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 预算管控目标枚举
 */
public enum BudgetControlTargetEnum {

    // 预算占用
    BUDGETOCCUPY("occupy"),
    // 预算执行
    BUDGETUSE("use"),
    // 预算占用及执行
    BUDGETOCCUPYANDUSE("occupyanduse");

    private final String value;

    BudgetControlTargetEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 不区分大小写，未找到时返回null
     */
    public static BudgetControlTargetEnum getEnumByValue(String value) {
        // Scans every constant in declaration order. A null argument matches none of them, because
        // equalsIgnoreCase(null) is false, so it also yields null.
        for (BudgetControlTargetEnum targetEnum : values()) {
            if (targetEnum.getValue().equalsIgnoreCase(value)) {
                return targetEnum;
            }
        }
        return null;
    }
}

/*
 * Names the four bill fields that a budget control object is read from. Each field is tagged with
 * a field type, and the constants of one type can be listed.
 */
package kd.pmgt.pmbs.common.enums.budgetreg;

import java.util.ArrayList;
import java.util.List;

/**
 * 预算控制对象的单据字段类型枚举
 */
public enum BillFieldTypeEnum {

    // 项目
    PROJECT("project", "field"),
    // 预算项
    BUDGETITEM("budgetitem", "field"),
    // 金额
    AMOUNT("amount", "field"),
    // 期间
    PERIOD("period", "field");

    private final String number;

    private final String type;

    BillFieldTypeEnum(String number, String type) {
        this.number = number;
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public static List<BillFieldTypeEnum> getEnumsByType(String type) {
        List<BillFieldTypeEnum> enums = new ArrayList<>();
        for (BillFieldTypeEnum fieldTypeEnum : values()) {
            // Every constant has type "field", so "field" returns all four in declaration order.
            // Any other argument, null included, returns an empty list because the comparison
            // calls equals on the constant's type.
            if (fieldTypeEnum.type.equals(type)) {
                enums.add(fieldTypeEnum);
            }
        }
        return enums;
    }
}

/*
 * Carries one bill's budget-control context: its registration, its control-object field settings,
 * the bill, the operation and the budget action. getBudgetRegValues maps each control type to its
 * field key and picks the entry to walk from a dotted key. It then reads project, item, amount and
 * period per row, and looks up the project budget entry for that project and item.
 * ProjectBudgetUpdateServiceImpl sums the resulting list per entry, and
 * ProjectBudgetValidateServiceImpl checks it.
 */
package kd.pmgt.pmbs.common.budget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.budgetreg.BillFieldTypeEnum;

/**
 * 单据的预算控制参数：控制单据注册、控制对象字段配置、单据、操作及预算动作
 */
public class BudgetParam extends CommonBudgetParam {

    // 控制单据注册（pmbs_structofbill）
    public DynamicObject regBillInfo;

    // 控制对象字段配置（pmbs_bgcontrolbizreg）
    public DynamicObject[] bgControlBizRegArray;

    // 单据
    public DynamicObject entity;

    // 单据操作
    public Operation operation;

    // 预算动作，如 requestProjectBudget
    public String budgetAction;

    public BudgetParam(DynamicObject regBillInfo, DynamicObject[] bgControlBizRegArray, DynamicObject entity,
                       Operation operation, String budgetAction) {
        this.regBillInfo = regBillInfo;
        this.bgControlBizRegArray = bgControlBizRegArray;
        this.entity = entity;
        this.operation = operation;
        this.budgetAction = budgetAction;
    }

    /**
     * Returns this same object, not a copy.
     */
    public BudgetParam getCommonBudgetUpdateParam() {
        return this;
    }

    /**
     * 按控制对象字段配置取单据的控制对象。字段标识为“分录.字段”时，该分录每行一个控制对象；
     * 项目预算中没有该项目、预算项的分录时，控制对象不受控。
     */
    public List<BudgetRegValue> getBudgetRegValues() {
        Map<String, String> fieldKeys = new HashMap<>();
        String entryName = null;
        for (DynamicObject bgControlBizReg : bgControlBizRegArray) {
            String fieldKey = bgControlBizReg.getString("fieldkey");
            // A type listed twice keeps its last field key.
            fieldKeys.put(bgControlBizReg.getString("type"), fieldKey);
            if (fieldKey.contains(".")) {
                // The entry to walk comes from the last dotted key read; header keys do not change
                // it.
                entryName = fieldKey.substring(0, fieldKey.indexOf('.'));
            }
        }
        // With no dotted key, the bill itself is the single row, giving one control object.
        List<DynamicObject> rows = entryName == null ? Collections.singletonList(entity) : entity.getDynamicObjectCollection(entryName);
        List<BudgetRegValue> budgetRegValues = new ArrayList<>();
        for (DynamicObject row : rows) {
            DynamicObject project = (DynamicObject) getFieldValue(fieldKeys, row, BillFieldTypeEnum.PROJECT);
            DynamicObject budgetItem = (DynamicObject) getFieldValue(fieldKeys, row, BillFieldTypeEnum.BUDGETITEM);
            Object amount = getFieldValue(fieldKeys, row, BillFieldTypeEnum.AMOUNT);
            Date period = (Date) getFieldValue(fieldKeys, row, BillFieldTypeEnum.PERIOD);
            DynamicObject proBudget = null;
            DynamicObject budgetEntry = null;
            if (project != null && budgetItem != null) {
                QFilter filter = new QFilter("project", "=", project.getPkValue())
                        .and("budgetentry.budgetitem", "=", budgetItem.getPkValue());
                // Finds a project budget of the project that has an entry on the item. Without a
                // project or item, or with no match, the control object stays uncontrolled.
                proBudget = BusinessDataServiceHelper.loadSingle("pmbs_projectbudget", "id,budgetentry", new QFilter[]{filter});
            }
            if (proBudget != null) {
                for (DynamicObject entry : proBudget.getDynamicObjectCollection("budgetentry")) {
                    DynamicObject entryItem = entry.getDynamicObject("budgetitem");
                    // If several entries carry the item, the last one wins.
                    if (entryItem != null && entryItem.getPkValue().equals(budgetItem.getPkValue())) {
                        budgetEntry = entry;
                    }
                }
            }
            // The amount goes through toString into BigDecimal, so a number of any type keeps its
            // digits. A missing amount counts as zero.
            budgetRegValues.add(new BudgetRegValue(project, budgetItem, amount == null ? BigDecimal.ZERO : new BigDecimal(amount.toString()),
                    period, proBudget == null ? null : (Long) proBudget.getPkValue(), budgetEntry));
        }
        return budgetRegValues;
    }

    private Object getFieldValue(Map<String, String> fieldKeys, DynamicObject row, BillFieldTypeEnum fieldType) {
        String fieldKey = fieldKeys.get(fieldType.getNumber());
        if (fieldKey == null) {
            return null;
        }
        int dot = fieldKey.indexOf('.');
        // Keys without a dot are read from the bill header even when walking rows. Dotted keys are
        // read from the row by the part after the dot, so listentry.amount reads amount.
        return dot < 0 ? entity.get(fieldKey) : row.get(fieldKey.substring(dot + 1));
    }
}

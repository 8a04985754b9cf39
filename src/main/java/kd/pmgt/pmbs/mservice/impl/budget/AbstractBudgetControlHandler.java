/*
 * Base for budget control handlers: subclasses keep the request's common parameters, registration
 * values, current control value, project and contract in protected fields, and implement
 * validation, occupy/execute and release by amount.
 */
package kd.pmgt.pmbs.mservice.impl.budget;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.budget.BudgetRegValue;
import kd.pmgt.pmbs.common.budget.CommonBudgetParam;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateBean;

/**
 * The abstract methods are package-private, so only classes in this package can implement them.
 */
public abstract class AbstractBudgetControlHandler {
    protected CommonBudgetParam commonBudgetParam;

    protected List<BudgetRegValue> budgetRegValues;
    /**
     *控制对象
     */
    protected BudgetRegValue budgetRegValue;

    protected DynamicObject project;

    protected DynamicObject contract;

    /**
     * 验证预算
     */
    abstract List<BudgetValidateBean> validateBudget();


    /**
     * 占用/执行预算
     */
    abstract void updateBudget();

    /**
     * 按金额释放预算
     */
    abstract void returnBudget(Map<String, Object> budgetUpdateParam);

}

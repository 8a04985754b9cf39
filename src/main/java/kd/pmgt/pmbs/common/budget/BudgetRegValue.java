/*
 * Holds one budget control object: the project, budget item, amount and period read from a bill or
 * one of its rows, together with the matching project budget id and budget entry. All six fields
 * are final and set only by the constructor. In the tests, initBudgetParam builds one of these for
 * each bill row, in row order.
 */
package kd.pmgt.pmbs.common.budget;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 预算控制对象：单据（或单据分录行）的项目、预算项、金额、期间，及其对应的项目预算分录
 */
public class BudgetRegValue {

    private final DynamicObject project;

    private final DynamicObject budgetItem;

    private final BigDecimal amount;

    private final Date period;

    // 项目预算ID，无预算分录时为null
    private final Long proBudgetId;

    // 项目预算分录，无预算分录时为null，即不受控
    private final DynamicObject budgetEntry;

    /**
     * Stores each argument as given, with no null checks. For a row whose budget item has no entry
     * in the project budget, both proBudgetId and budgetEntry are passed as null.
     */
    public BudgetRegValue(DynamicObject project, DynamicObject budgetItem, BigDecimal amount, Date period,
                          Long proBudgetId, DynamicObject budgetEntry) {
        this.project = project;
        this.budgetItem = budgetItem;
        this.amount = amount;
        this.period = period;
        this.proBudgetId = proBudgetId;
        this.budgetEntry = budgetEntry;
    }

    public DynamicObject getProject() {
        return project;
    }

    public DynamicObject getBudgetItem() {
        return budgetItem;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public Date getPeriod() {
        return period;
    }

    public Long getProBudgetId() {
        return proBudgetId;
    }

    public DynamicObject getBudgetEntry() {
        return budgetEntry;
    }
}

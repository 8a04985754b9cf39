/*
 * Declares the budget ledger updates for a bill. On both the occupy and the execute side, an
 * amount can be placed, made effective, returned or released. Two further methods lower an
 * effective amount by a given figure.
 */
package kd.pmgt.pmbs.business.budget;

import java.util.Map;

import kd.pmgt.pmbs.common.budget.BudgetParam;

/**
 * 项目预算更新：占用侧（occupy*）与执行侧（execute*）的申请、生效、退回及清理
 */
public interface ProjectBudgetUpdateService {

    void occupyOccupy(BudgetParam budgetParam);

    void occupyEffect(BudgetParam budgetParam);

    void occupyReturn(BudgetParam budgetParam);

    void occupyRelease(BudgetParam budgetParam);

    void executeOccupy(BudgetParam budgetParam);

    void executeEffect(BudgetParam budgetParam);

    void executeReturn(BudgetParam budgetParam);

    void executeRelease(BudgetParam budgetParam);

    /**
     * 按金额释放占用预算
     */
    void executeReturnOccupyBudget(Map<String, Object> budgetUpdateParam);

    /**
     * 按金额释放使用预算
     */
    void executeReturnUsageBudget(Map<String, Object> budgetUpdateParam);
}

/*
 * Forwards validation, update and release to a budget control handler. Every call creates a new
 * ProjectBudgetSupportServiceImpl and stores it in budgetControlHandler, so no handler state
 * carries over between calls.
 */
package kd.pmgt.pmbs.mservice.impl.budget;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateBean;

public class BudgetSupportServiceImpl{

    private static final Log logger = LogFactory.getLog(BudgetSupportServiceImpl.class);

    private BudgetParam budgetParam;

    private AbstractBudgetControlHandler budgetControlHandler;

    public BudgetSupportServiceImpl(BudgetParam budgetParam){
        this.budgetParam = budgetParam;
    }

       /**
     * 验证
     */
    public List<BudgetValidateBean> validateBudget() {
             // budgetParam must be non-null here; its common update parameters and registration
             // values seed the handler.
             budgetControlHandler = new ProjectBudgetSupportServiceImpl(budgetParam.getCommonBudgetUpdateParam(),budgetParam.getBudgetRegValues());
         return budgetControlHandler.validateBudget();
    }

    /**
     * 占用/执行预算
     */
    public void updateBudget() {
             budgetControlHandler = new ProjectBudgetSupportServiceImpl(budgetParam.getCommonBudgetUpdateParam(),budgetParam.getBudgetRegValues());
             budgetControlHandler.updateBudget();
    }

        /**
     * 按照金额释放预算
     */
    public void returnBudget(Map<String, Object> budgetUpdateParam) {
        // Release passes nulls because the handler takes everything it needs from the map.
        budgetControlHandler = new ProjectBudgetSupportServiceImpl(null,null);
        budgetControlHandler.returnBudget(budgetUpdateParam);
    }

}

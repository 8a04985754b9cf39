package kd.pmgt.pmbs.business.budget;

import java.util.List;

import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateBean;

/**
 * 项目预算余额校验
 */
public interface ProjectBudgetValidateService {

    /**
     * 校验占用侧余额
     */
    List<BudgetValidateBean> checkOccupyBalance(BudgetParam budgetParam);

    /**
     * 校验执行侧可用余额
     */
    List<BudgetValidateBean> checkAvailableBalance(BudgetParam budgetParam);
}

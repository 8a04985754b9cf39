/*
 * Routes a project budget request to the update and validation services according to the control
 * target stored on the registered bill, which is "budget occupy", "budget use", or any other
 * value, meaning both. updateBudget and validateBudget read the target and the budgetAction string
 * from the same BudgetParam and map each action onto occupy-side calls, use-side calls, or both.
 * returnBudget follows the same three-way split but takes its target from a plain map instead. All
 * three build a new service object per call, and the only state is the two fields set by the
 * constructor.
 */
package kd.pmgt.pmbs.mservice.impl.budget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.pmgt.pmbs.business.budget.ProjectBudgetUpdateService;
import kd.pmgt.pmbs.business.budget.ProjectBudgetUpdateServiceImpl;
import kd.pmgt.pmbs.business.budget.ProjectBudgetValidateService;
import kd.pmgt.pmbs.business.budget.ProjectBudgetValidateServiceImpl;
import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.budget.BudgetRegValue;
import kd.pmgt.pmbs.common.budget.CommonBudgetParam;
import kd.pmgt.pmbs.common.enums.BudgetControlTargetEnum;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateBean;

/**
 * @description 项目预算Service具体实现
 */
public class ProjectBudgetSupportServiceImpl extends AbstractBudgetControlHandler{

    private static final Log logger = LogFactory.getLog(ProjectBudgetSupportServiceImpl.class);

    /**
     * Stores the arguments in the inherited fields that the update and validate methods read
     * later, and budgetRegValues is not read anywhere in this class.
     */
    public ProjectBudgetSupportServiceImpl(CommonBudgetParam commonBudgetParam, List<BudgetRegValue> budgetRegValues){
        this.commonBudgetParam = commonBudgetParam;
        this.budgetRegValues = budgetRegValues;
    }

    /**
     * Applies the requested budgetAction to the budget ledgers; a null action throws
     * NullPointerException from the string switch, and an action matching no case changes nothing.
     */
    @Override
    public void updateBudget() {
        // A fresh service instance is created on every call, so no state carries over between
        // updates.
        ProjectBudgetUpdateService projectBudgetService = new ProjectBudgetUpdateServiceImpl();
        // Throws ClassCastException unless commonBudgetParam is a BudgetParam.
        BudgetParam budgetParam = (BudgetParam) this.commonBudgetParam;

        // 根据控制目标，调取不同的预算更新方法
        String controlTarget = budgetParam.regBillInfo.getString("controltarget");
        // The raw target string is turned into an enum and then compared back through getValue
        // ignoring case, so both "budget occupy" and "budget use" match however the stored value
        // is cased.
        BudgetControlTargetEnum controlTargetEnum = BudgetControlTargetEnum.getEnumByValue(controlTarget);
        if(controlTargetEnum.getValue().equalsIgnoreCase(BudgetControlTargetEnum.BUDGETOCCUPY.getValue())){
            // Case labels are exact, case-sensitive strings, so for example "ExecProjectBudget"
            // falls through every case and does nothing.
            switch(budgetParam.budgetAction){
                case "requestProjectBudget":
                    projectBudgetService.occupyOccupy(budgetParam);
                    break;
                case "execProjectBudget":
                    projectBudgetService.occupyEffect(budgetParam);
                    break;
                case "returnProjectBudget":
                    projectBudgetService.occupyReturn(budgetParam);
                    break;
                case "clearProjectBudget":
                    projectBudgetService.occupyRelease(budgetParam);
                    break;
                // The combined action runs occupy before effect, the same order a caller would use
                // with two separate calls.
                case "requestAndExecProjectBudget":
                    projectBudgetService.occupyOccupy(budgetParam);
                    projectBudgetService.occupyEffect(budgetParam);
                    break;
                // Return runs before release here, mirroring the request-then-exec order in
                // reverse.
                case "returnAndClearProjectBudget":
                    projectBudgetService.occupyReturn(budgetParam);
                    projectBudgetService.occupyRelease(budgetParam);
                    break;
            }
        }else if(controlTargetEnum.getValue().equalsIgnoreCase(BudgetControlTargetEnum.BUDGETUSE.getValue())) {
            switch (budgetParam.budgetAction) {
                case "requestProjectBudget":
                    projectBudgetService.executeOccupy(budgetParam);
                    break;
                case "execProjectBudget":
                    projectBudgetService.executeEffect(budgetParam);
                    break;
                case "returnProjectBudget":
                    projectBudgetService.executeReturn(budgetParam);
                    break;
                case "clearProjectBudget":
                    projectBudgetService.executeRelease(budgetParam);
                    break;
                case "requestAndExecProjectBudget":
                    projectBudgetService.executeOccupy(budgetParam);
                    projectBudgetService.executeEffect(budgetParam);
                    break;
                case "returnAndClearProjectBudget":
                    projectBudgetService.executeReturn(budgetParam);
                    projectBudgetService.executeRelease(budgetParam);
                    break;
            }
        }else{
            // Any target other than occupy or use drives both ledgers, so one action can touch the
            // occupy and use sides together.
            switch(budgetParam.budgetAction){
                // A plain request under the combined target occupies and takes effect on the
                // occupy side, then occupies on the use side; for example, a request for 100 is
                // recorded as effective on occupy and occupied on use.
                case "requestProjectBudget":
                    projectBudgetService.occupyOccupy(budgetParam);
                    projectBudgetService.occupyEffect(budgetParam);
                    projectBudgetService.executeOccupy(budgetParam);
                    break;
                case "execProjectBudget":
                    projectBudgetService.executeEffect(budgetParam);
                    break;
                case "returnProjectBudget":
                    projectBudgetService.executeReturn(budgetParam);
                    break;
                // Clearing unwinds the use side first, then returns and releases the occupy side,
                // the reverse of how a request builds them up.
                case "clearProjectBudget":
                    projectBudgetService.executeRelease(budgetParam);
                    projectBudgetService.occupyReturn(budgetParam);
                    projectBudgetService.occupyRelease(budgetParam);
                    break;
                case "requestAndExecProjectBudget":
                    projectBudgetService.occupyOccupy(budgetParam);
                    projectBudgetService.occupyEffect(budgetParam);
                    projectBudgetService.executeOccupy(budgetParam);
                    projectBudgetService.executeEffect(budgetParam);
                    break;
                // Same reverse order as clear, but with the use-side return added before its
                // release.
                case "returnAndClearProjectBudget":
                    projectBudgetService.executeReturn(budgetParam);
                    projectBudgetService.executeRelease(budgetParam);
                    projectBudgetService.occupyReturn(budgetParam);
                    projectBudgetService.occupyRelease(budgetParam);
                    break;
            }
        }
    }

    /**
     * Releases budget from a map-based request; a missing "budgetTarget" entry makes the call a
     * no-op rather than an error.
     */
    @Override
    public void returnBudget(Map<String, Object> budgetUpdateParam) {
        Object budgetTarget = budgetUpdateParam.get("budgetTarget");
        if(budgetTarget == null){
            return;
        }
        ProjectBudgetUpdateService projectBudgetService = new ProjectBudgetUpdateServiceImpl();
        // 根据控制目标，调取不同的预算更新方法
        BudgetControlTargetEnum controlTargetEnum = BudgetControlTargetEnum.getEnumByValue(budgetTarget.toString());
        // Occupy target releases only the occupy side, use target only the use side, and anything
        // else releases both, occupy first.
        if(controlTargetEnum.getValue().equalsIgnoreCase(BudgetControlTargetEnum.BUDGETOCCUPY.getValue())){
            // 释放占用预算
            projectBudgetService.executeReturnOccupyBudget(budgetUpdateParam);
        }else if(controlTargetEnum.getValue().equalsIgnoreCase(BudgetControlTargetEnum.BUDGETUSE.getValue())) {
            // 释放使用预算
            projectBudgetService.executeReturnUsageBudget(budgetUpdateParam);
        }else{
            // 释放占用预算
            projectBudgetService.executeReturnOccupyBudget(budgetUpdateParam);
            // 释放使用预算
            projectBudgetService.executeReturnUsageBudget(budgetUpdateParam);
        }
    }

    /**
     * Chooses a balance check for request-type actions and returns its result, while return and
     * clear actions are not checked and yield an empty list.
     */
    @Override
    protected List<BudgetValidateBean> validateBudget() {
        // Starts as an empty list so that actions with no matching case return an empty result
        // instead of null.
        List<BudgetValidateBean> validateBeanList = new ArrayList<>();
        ProjectBudgetValidateService validateService = new ProjectBudgetValidateServiceImpl();
        BudgetParam budgetParam = (BudgetParam) this.commonBudgetParam;

        // 根据控制目标，调取不同的预算校验方法
        String controlTarget = budgetParam.regBillInfo.getString("controltarget");
        BudgetControlTargetEnum controlTargetEnum = BudgetControlTargetEnum.getEnumByValue(controlTarget);
        // Under the occupy target, every request-type action checks the occupy balance.
        if(controlTargetEnum.getValue().equalsIgnoreCase(BudgetControlTargetEnum.BUDGETOCCUPY.getValue())){
            switch (budgetParam.budgetAction) {
                case "requestProjectBudget":
                    validateBeanList = validateService.checkOccupyBalance(budgetParam);
                    break;
                case "execProjectBudget":
                    validateBeanList = validateService.checkOccupyBalance(budgetParam);
                    break;
                case "requestAndExecProjectBudget":
                    validateBeanList = validateService.checkOccupyBalance(budgetParam);
                    break;
            }
        }else if(controlTargetEnum.getValue().equalsIgnoreCase(BudgetControlTargetEnum.BUDGETUSE.getValue())) {
            // Under the use target, the same three actions check the available balance instead.
            switch (budgetParam.budgetAction) {
                case "requestProjectBudget":
                    validateBeanList = validateService.checkAvailableBalance(budgetParam);
                    break;
                case "execProjectBudget":
                    validateBeanList = validateService.checkAvailableBalance(budgetParam);
                    break;
                case "requestAndExecProjectBudget":
                    validateBeanList = validateService.checkAvailableBalance(budgetParam);
                    break;
            }
        }else{
            // Under the combined target only a plain request checks the occupy balance, and any
            // action that executes budget checks the available balance.
            switch(budgetParam.budgetAction){
                case "requestProjectBudget":
                    validateBeanList = validateService.checkOccupyBalance(budgetParam);
                    break;
                case "execProjectBudget":
                    validateBeanList = validateService.checkAvailableBalance(budgetParam);
                    break;
                case "requestAndExecProjectBudget":
                    validateBeanList = validateService.checkAvailableBalance(budgetParam);
                    break;
            }
        }

        // Holds whatever the chosen check returned, or the initial empty list when no case
        // matched.
        return validateBeanList;
    }
}

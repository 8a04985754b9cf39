/*
 * Thin facade over BudgetSupportServiceImpl: each call builds a fresh support object and forwards
 * to it, and validation beans are merged into one BudgetValidateResult whose flags tell whether
 * any controlled rule was exceeded strongly or weakly and whose message lists the relevant rule
 * messages.
 */
package kd.pmgt.pmbs.mservice.impl.budget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateBean;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateResult;

public class BudgetBizServiceImpl {

    public void updateBudget(BudgetParam budgetParam) {
        BudgetSupportServiceImpl budgetSupportService = new BudgetSupportServiceImpl(budgetParam);
        budgetSupportService.updateBudget();
    }

    public void returnBudget(Map<String, Object> budgetUpdateParam) {
        // Release works from the map alone, so no BudgetParam is supplied.
        BudgetSupportServiceImpl budgetSupportService = new BudgetSupportServiceImpl(null);
        budgetSupportService.returnBudget(budgetUpdateParam);
    }

   	public BudgetValidateResult validateBudget(BudgetParam budgetParam) {
        BudgetSupportServiceImpl budgetSupportService = new BudgetSupportServiceImpl(budgetParam);
        List<BudgetValidateBean> validateBeanList = budgetSupportService.validateBudget();
        return analysisValidateInfo(validateBeanList);
    }

    /**
     * 解析验证后的预算规则处理结果
     */
    protected BudgetValidateResult analysisValidateInfo(List<BudgetValidateBean> validateBeanList) {
        BudgetValidateResult budgetValidateResult = new BudgetValidateResult();
        StringBuilder msg = new StringBuilder();
        boolean strongControl = false;
        boolean weakControl = false;
        // The flags are ORed over beans with budget control on; once true a flag stays true, and
        // an empty list leaves both false with an empty message.
        for (BudgetValidateBean validate : validateBeanList) {
            if (validate.isBudgetCtrl()) {
                if(!strongControl){
                    strongControl = validate.isStrongControl();
                }
                if (!weakControl){
                    weakControl = validate.isWeakControl();
                }
            }
        }
        budgetValidateResult.setOutOfRemind(weakControl);
        budgetValidateResult.setOutOfControl(strongControl);
        List<String> tipList = new ArrayList<>();
        // Strong control takes precedence: when any strong hit exists only strong messages are
        // reported, although outOfRemind may also be true.
        if(strongControl){
            for (BudgetValidateBean validate : validateBeanList) {
                if (validate.isBudgetCtrl() && validate.isStrongControl() ) {
                    // Identical messages are shown once, each followed by CRLF; e.g. two strong
                    // beans with message M and one weak bean give both flags true and a message of
                    // M plus one line break.
                    if (tipList.contains(validate.getResultMsg())) {
                        continue;
                    }
                    tipList.add(validate.getResultMsg());
                    msg.append(validate.getResultMsg());
                    msg.append("\r\n");
                }
            }
        }else if(weakControl){
            for (BudgetValidateBean validate : validateBeanList) {
                if (validate.isBudgetCtrl() && validate.isWeakControl()) {
                    if (tipList.contains(validate.getResultMsg())) {
                        continue;
                    }
                    tipList.add(validate.getResultMsg());
                    msg.append(validate.getResultMsg());
                    msg.append("\r\n");
                }
            }
        }

        budgetValidateResult.setMsg(msg.toString());
        return budgetValidateResult;
    }
}

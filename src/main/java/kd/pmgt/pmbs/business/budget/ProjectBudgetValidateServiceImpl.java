/*
 * Gives one check result per control object of a bill, for either the occupy or the execute side
 * of the ledger kept by ProjectBudgetUpdateServiceImpl. Both public methods pass their side to
 * checkBalance. checkBalance compares the bill's total on each budget entry with what other bills
 * leave of that entry's budget, and flags the result by the control mode in the bill's
 * registration.
 */
package kd.pmgt.pmbs.business.budget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.budget.BudgetRegValue;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateBean;

/**
 * 项目预算余额校验。预算分录在一侧的余额为预算金额减去其他单据在该侧占用的金额（待生效及生效）。
 */
public class ProjectBudgetValidateServiceImpl implements ProjectBudgetValidateService {

    // 控制方式：强控
    private static final String STRONG = "strong";

    // 控制方式：弱控（提醒）
    private static final String WEAK = "weak";

    @Override
    public List<BudgetValidateBean> checkOccupyBalance(BudgetParam budgetParam) {
        return checkBalance(budgetParam, ProjectBudgetUpdateServiceImpl.OCCUPY);
    }

    @Override
    public List<BudgetValidateBean> checkAvailableBalance(BudgetParam budgetParam) {
        return checkBalance(budgetParam, ProjectBudgetUpdateServiceImpl.EXECUTE);
    }

    /**
     * 每个控制对象一个校验结果：有预算分录即受控；单据在该分录上的金额超出余额时，按控制单据注册的
     * 控制方式为强控或弱控。
     */
    private List<BudgetValidateBean> checkBalance(BudgetParam budgetParam, String side) {
        String controlMode = budgetParam.regBillInfo.getString("controlmode");
        List<BudgetRegValue> budgetRegValues = budgetParam.getBudgetRegValues();
        // Totals are per entry, so two rows of 300 on one entry are judged together as 600, and
        // both rows get the same verdict.
        Map<Object, BigDecimal> amounts = ProjectBudgetUpdateServiceImpl.sumByBudgetEntry(budgetRegValues);
        List<BudgetValidateBean> validateBeans = new ArrayList<>();
        for (BudgetRegValue value : budgetRegValues) {
            BudgetValidateBean validateBean = new BudgetValidateBean();
            DynamicObject budgetEntry = value.getBudgetEntry();
            // A row with no budget entry yields a bean left at its defaults, with budget control
            // not set.
            if (budgetEntry != null) {
                validateBean.setBudgetCtrl(true);
                // Example: a budget of 1000 with another bill holding 600 gives a balance of 400,
                // and this bill's 500 exceeds it.
                BigDecimal balance = budgetEntry.getBigDecimal("budgetamount")
                        .subtract(getOtherBillsAmount(budgetEntry.getPkValue(), budgetParam.entity.getPkValue(), side));
                BigDecimal amount = amounts.get(budgetEntry.getPkValue());
                // Only a strictly larger amount fails, so an amount equal to the balance passes.
                if (amount.compareTo(balance) > 0) {
                    // The mode is matched ignoring case. A mode that is neither value sets no
                    // flag, but the message is still set.
                    validateBean.setStrongControl(STRONG.equalsIgnoreCase(controlMode));
                    validateBean.setWeakControl(WEAK.equalsIgnoreCase(controlMode));
                    validateBean.setResultMsg(String.format(ResManager.loadKDString("项目：%1$s，预算项：%2$s，可用余额：%3$s，本次金额：%4$s，超出项目预算。",
                            "ProjectBudgetValidateServiceImpl_0", "pmgt-pmbs-business"),
                            value.getProject().getString("name"), value.getBudgetItem().getString("name"), balance, amount));
                }
            }
            validateBeans.add(validateBean);
        }
        return validateBeans;
    }

    private BigDecimal getOtherBillsAmount(Object budgetEntryId, Object billId, String side) {
        // The bill's own rows are left out, so its earlier holds do not count against it when it
        // is checked again. Zeroed rows add nothing.
        QFilter filter = new QFilter("probudgetentry", "=", budgetEntryId).and("side", "=", side).and("billid", "!=", billId);
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject ledger : BusinessDataServiceHelper.load(ProjectBudgetUpdateServiceImpl.LEDGER, "amount", new QFilter[]{filter})) {
            amount = amount.add(ledger.getBigDecimal("amount"));
        }
        return amount;
    }
}

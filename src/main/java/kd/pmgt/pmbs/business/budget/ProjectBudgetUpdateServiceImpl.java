/*
 * Keeps one row in pmbs_budgetledger per bill, side and project budget entry. The row holds the
 * bill's summed amount on that entry and a status of pending or effective. The public methods only
 * choose side and status and share four helpers: holdBudget writes or overwrites rows,
 * returnBudget turns effective rows back to pending, releaseBudget zeroes pending rows, and
 * lowerBudget subtracts an amount from effective rows. The ledger name, the side values and
 * sumByBudgetEntry are package-level, so ProjectBudgetValidateServiceImpl reads the same rows when
 * it works out balances.
 */
package kd.pmgt.pmbs.business.budget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.budget.BudgetRegValue;
import kd.pmgt.pmbs.common.enums.BudgetControlTargetEnum;

/**
 * 项目预算更新。各单据在各项目预算分录上占用的金额记在预算台账（pmbs_budgetledger）中，
 * 每单据、预算分录、占用侧或执行侧一行，状态为待生效或生效。
 */
public class ProjectBudgetUpdateServiceImpl implements ProjectBudgetUpdateService {

    // 预算台账
    static final String LEDGER = "pmbs_budgetledger";

    /**
     * Both statuses stay in the ledger. The balance check subtracts the rows of other bills
     * whatever their status.
     */
    private static final String PENDING = "pending";

    private static final String EFFECTIVE = "effective";

    /**
     * Side values come from BudgetControlTargetEnum. Occupy and execute amounts for the same bill
     * and entry are kept in separate rows.
     */
    static final String OCCUPY = BudgetControlTargetEnum.BUDGETOCCUPY.getValue();

    static final String EXECUTE = BudgetControlTargetEnum.BUDGETUSE.getValue();

    @Override
    public void occupyOccupy(BudgetParam budgetParam) {
        holdBudget(budgetParam, OCCUPY, PENDING);
    }

    @Override
    public void occupyEffect(BudgetParam budgetParam) {
        holdBudget(budgetParam, OCCUPY, EFFECTIVE);
    }

    @Override
    public void occupyReturn(BudgetParam budgetParam) {
        returnBudget(budgetParam, OCCUPY);
    }

    @Override
    public void occupyRelease(BudgetParam budgetParam) {
        releaseBudget(budgetParam, OCCUPY);
    }

    @Override
    public void executeOccupy(BudgetParam budgetParam) {
        holdBudget(budgetParam, EXECUTE, PENDING);
    }

    @Override
    public void executeEffect(BudgetParam budgetParam) {
        holdBudget(budgetParam, EXECUTE, EFFECTIVE);
    }

    @Override
    public void executeReturn(BudgetParam budgetParam) {
        returnBudget(budgetParam, EXECUTE);
    }

    @Override
    public void executeRelease(BudgetParam budgetParam) {
        releaseBudget(budgetParam, EXECUTE);
    }

    /**
     * The map must carry bill, proBudgetId, entryId and amount. bill is cast to DynamicObject and
     * amount to BigDecimal.
     */
    @Override
    public void executeReturnOccupyBudget(Map<String, Object> budgetUpdateParam) {
        lowerBudget(budgetUpdateParam, OCCUPY);
    }

    @Override
    public void executeReturnUsageBudget(Map<String, Object> budgetUpdateParam) {
        lowerBudget(budgetUpdateParam, EXECUTE);
    }

    /**
     * 单据在各预算分录上的金额合计，不受控的控制对象不计
     */
    static Map<Object, BigDecimal> sumByBudgetEntry(List<BudgetRegValue> budgetRegValues) {
        // Keys follow the order in which each entry is first seen. Rows on the same entry add up,
        // so rows of 300 and 200 on entry E give E = 500. A row with no budget entry adds nothing.
        Map<Object, BigDecimal> amounts = new LinkedHashMap<>();
        for (BudgetRegValue value : budgetRegValues) {
            if (value.getBudgetEntry() != null) {
                amounts.merge(value.getBudgetEntry().getPkValue(), value.getAmount(), BigDecimal::add);
            }
        }
        return amounts;
    }

    /**
     * 申请记为待生效、执行记为生效；已有台账行时以本次金额替换
     */
    private void holdBudget(BudgetParam budgetParam, String side, String status) {
        Object billId = budgetParam.entity.getPkValue();
        List<BudgetRegValue> budgetRegValues = budgetParam.getBudgetRegValues();
        Map<Object, BigDecimal> amounts = sumByBudgetEntry(budgetRegValues);
        List<DynamicObject> ledgers = new ArrayList<>();
        for (BudgetRegValue value : budgetRegValues) {
            // A row without a budget entry gets a null key, which the amounts map never holds, so
            // the row is skipped.
            Object entryId = value.getBudgetEntry() == null ? null : value.getBudgetEntry().getPkValue();
            if (!amounts.containsKey(entryId)) {
                continue;
            }
            // Looks up the existing row for this bill, side and entry, so repeating an operation
            // overwrites rather than adds: holding 600 and then 500 on one entry leaves 500.
            QFilter filter = new QFilter("billid", "=", billId).and("side", "=", side).and("probudgetentry", "=", entryId);
            DynamicObject ledger = BusinessDataServiceHelper.loadSingle(LEDGER, "id", new QFilter[]{filter});
            if (ledger == null) {
                // Identity fields are set only on a new row. Status, amount and period are written
                // on every pass.
                ledger = BusinessDataServiceHelper.newDynamicObject(LEDGER);
                ledger.set("billid", billId);
                ledger.set("probudget", value.getProBudgetId());
                ledger.set("probudgetentry", entryId);
                ledger.set("side", side);
            }
            ledger.set("status", status);
            // remove both supplies the entry total and drops the key, so later rows on the same
            // entry are skipped. The period stored is that of the first row for the entry.
            ledger.set("amount", amounts.remove(entryId));
            ledger.set("period", value.getPeriod());
            ledgers.add(ledger);
        }
        SaveServiceHelper.save(ledgers.toArray(new DynamicObject[0]));
    }

    /**
     * 退回：单据生效的金额转为待生效
     */
    private void returnBudget(BudgetParam budgetParam, String side) {
        // Pending rows are left alone. The amount is kept, so a returned amount still counts
        // against other bills' balances.
        DynamicObject[] ledgers = loadBillLedgers(budgetParam.entity.getPkValue(), side, EFFECTIVE);
        for (DynamicObject ledger : ledgers) {
            ledger.set("status", PENDING);
        }
        SaveServiceHelper.save(ledgers);
    }

    /**
     * 清理：去掉单据待生效的金额
     */
    private void releaseBudget(BudgetParam budgetParam, String side) {
        DynamicObject[] ledgers = loadBillLedgers(budgetParam.entity.getPkValue(), side, PENDING);
        for (DynamicObject ledger : ledgers) {
            // Rows are zeroed rather than deleted, so a later hold on the same bill, side and
            // entry finds and reuses them.
            ledger.set("amount", BigDecimal.ZERO);
        }
        SaveServiceHelper.save(ledgers);
    }

    /**
     * 按金额释放：单据在该项目预算分录上生效的金额减去释放金额
     */
    private void lowerBudget(Map<String, Object> budgetUpdateParam, String side) {
        DynamicObject bill = (DynamicObject) budgetUpdateParam.get("bill");
        // Matches the bill's effective rows on this side for the given project budget and entry.
        // Each matching row loses the full amount, for example 600 less 200 leaves 400.
        QFilter filter = new QFilter("probudget", "=", budgetUpdateParam.get("proBudgetId"))
                .and("probudgetentry", "=", budgetUpdateParam.get("entryId"));
        DynamicObject[] ledgers = BusinessDataServiceHelper.load(LEDGER, "id,amount",
                new QFilter[]{filter, billLedgerFilter(bill.getPkValue(), side, EFFECTIVE)});
        BigDecimal amount = (BigDecimal) budgetUpdateParam.get("amount");
        for (DynamicObject ledger : ledgers) {
            ledger.set("amount", ledger.getBigDecimal("amount").subtract(amount));
        }
        SaveServiceHelper.save(ledgers);
    }

    private DynamicObject[] loadBillLedgers(Object billId, String side, String status) {
        return BusinessDataServiceHelper.load(LEDGER, "id,status,amount", new QFilter[]{billLedgerFilter(billId, side, status)});
    }

    private QFilter billLedgerFilter(Object billId, String side, String status) {
        return new QFilter("billid", "=", billId).and("side", "=", side).and("status", "=", status);
    }
}

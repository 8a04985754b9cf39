/*
 * Exercises the project budget service against stored bills inside a transaction that is rolled
 * back after each test. setUp saves one project, two budget items and a project budget that allots
 * 1000 to Materials and 500 to Labour. Each test registers budget control for the purchase bill
 * with a target and a mode, saves purchase bills, calls validateBudget, updateBudget or
 * returnBudget, and then reads back the budget ledger rows. The last test passes hand-built beans
 * straight to the result merger.
 */
package kd.pmgt.pmbs.mservice.impl.budget;

import static kd.pmgt.pmbs.example.HostExample.bill;
import static kd.pmgt.pmbs.example.HostExample.purchaseBill;
import static kd.pmgt.pmbs.example.HostExample.registerBudgetControl;
import static kd.pmgt.pmbs.example.HostExample.row;
import static kd.pmgt.pmbs.example.HostExample.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.budget.BudgetRegValue;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateBean;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateResult;

class ProjectBudgetServiceImplTest {

    private static final String BILL = "pmct_purchasebill";

    private final ProjectBudgetServiceImpl service = new ProjectBudgetServiceImpl();

    private TXHandle store;

    private DynamicObject project;

    private DynamicObject materials;

    private DynamicObject labour;

    private DynamicObject projectBudget;

    private DynamicObject materialsBudget;

    @BeforeEach
    void setUp() {
        // Opens a fresh transaction so that everything saved in setUp and in the test can be
        // discarded in tearDown.
        store = TX.requiresNew();
        project = save(bill("pmas_project", "name", "P1"));
        materials = save(bill("pmbd_budgetitem", "name", "Materials"));
        labour = save(bill("pmbd_budgetitem", "name", "Labour"));
        // The budget's rows are added before its single save, so both entries are stored with it;
        // materialsBudget keeps the Materials row so its id can be checked later.
        projectBudget = bill("pmbs_projectbudget", "project", project);
        materialsBudget = row(projectBudget, "budgetentry", "budgetitem", materials, "budgetamount", new BigDecimal("1000"));
        row(projectBudget, "budgetentry", "budgetitem", labour, "budgetamount", new BigDecimal("500"));
        save(projectBudget);
    }

    @AfterEach
    void tearDown() {
        // Marking rollback before close discards everything saved since setUp, so no test sees
        // another test's bills or registrations.
        store.markRollback();
        store.close();
    }

    private BudgetValidateResult check(DynamicObject bill, String operation) {
        // The cast assumes validateBudget returns a BudgetValidateResult, which every call here
        // expects.
        return (BudgetValidateResult) service.validateBudget(bill, operation);
    }

    private DynamicObject purchase(String amount) {
        // Saves a purchase bill with one row for the Materials budget item at the given amount.
        return save(purchaseBill(project, materials, amount));
    }

    /**
     * The bill's ledger rows as side:status:amount.
     */
    private List<String> ledger(DynamicObject bill) {
        // Loads the rows by bill id and reduces each to side:status:amount with trailing zeros
        // stripped, so 600.00 reads as 600. Sorting keeps the order stable, with occupy before
        // use.
        return Arrays.stream(BusinessDataServiceHelper.load("pmbs_budgetledger", "", new QFilter[]{new QFilter("billid", "=", bill.getPkValue())}))
                .map(row -> row.getString("side") + ":" + row.getString("status") + ":" + row.getBigDecimal("amount").stripTrailingZeros().toPlainString())
                .sorted().collect(Collectors.toList());
    }

    @Test
    void checkWithinAndPastBudgetUnderStrongAndWeakControl() {
        // Strong mode on the occupy target: a 1000 bill equals the Materials allotment of 1000 and
        // passes with an empty message, while a 1200 bill exceeds it by 200 and is blocked.
        DynamicObject registration = registerBudgetControl(BILL, "occupy", "strong");
        BudgetValidateResult within = check(purchase("1000"), "submit");
        assertFalse(within.isOutOfControl());
        assertFalse(within.isOutOfRemind());
        assertEquals("", within.getMsg());

        DynamicObject past = purchase("1200");
        BudgetValidateResult strong = check(past, "submit");
        assertTrue(strong.isOutOfControl());
        assertFalse(strong.isOutOfRemind());
        // The message gives the available balance of 1000 against this amount of 1200 and ends
        // with \r\n.
        assertEquals("项目：P1，预算项：Materials，可用余额：1000，本次金额：1200，超出项目预算。\r\n", strong.getMsg());

        // Once the saved registration is switched to weak, the same excess becomes a reminder
        // only. With mode none, neither flag is set, and the unaudit check reports no excess.
        registration.set("controlmode", "weak");
        save(registration);
        BudgetValidateResult weak = check(past, "submit");
        assertFalse(weak.isOutOfControl());
        assertTrue(weak.isOutOfRemind());
        registration.set("controlmode", "none");
        save(registration);
        assertFalse(check(past, "submit").isOutOfRemind());
        assertFalse(check(past, "unaudit").isOutOfControl());
    }

    @Test
    void requestThenExecHoldTheBudgetAndReturnAndClearUndoThem() {
        // Occupy-and-use target: submitting the 600 bill writes an effective occupy row and a
        // pending use row. That leaves 400 of the Materials allotment of 1000, so the 500 bill is
        // blocked at both submit and audit.
        registerBudgetControl(BILL, "occupyanduse", "strong");
        DynamicObject first = purchase("600");
        DynamicObject second = purchase("500");
        service.updateBudget(first, "submit");
        assertEquals(Arrays.asList("occupy:effective:600", "use:pending:600"), ledger(first));
        assertTrue(check(second, "submit").isOutOfControl());
        assertTrue(check(second, "audit").isOutOfControl());
        // Audit makes the use row effective and unaudit returns it to pending. Unsubmit then sets
        // both rows to pending 0, which frees the budget so the 500 bill passes.
        service.updateBudget(first, "audit");
        assertEquals(Arrays.asList("occupy:effective:600", "use:effective:600"), ledger(first));

        service.updateBudget(first, "unaudit");
        assertEquals(Arrays.asList("occupy:effective:600", "use:pending:600"), ledger(first));
        service.updateBudget(first, "unsubmit");
        assertEquals(Arrays.asList("occupy:pending:0", "use:pending:0"), ledger(first));
        assertFalse(check(second, "submit").isOutOfControl());
        assertFalse(check(second, "audit").isOutOfControl());
    }

    @Test
    void eachControlTargetUpdatesItsOwnSide() {
        // Pairs each target with the ledger rows that saving a 300 bill should leave: occupy only,
        // use only, or both.
        String[][] expected = {{"occupy", "occupy:effective:300"}, {"use", "use:effective:300"},
                {"occupyanduse", "occupy:effective:300,use:effective:300"}};
        for (String[] target : expected) {
            // A nested transaction per target rolls back that target's registration, so only one
            // registration exists when the next target runs.
            TXHandle registration = TX.requiresNew();
            registerBudgetControl(BILL, target[0], "strong");
            DynamicObject bill = purchase("300");
            // Save writes effective rows at once, and delete returns every row to 0, which the :0
            // suffix check confirms.
            service.updateBudget(bill, "save");
            assertEquals(Arrays.asList(target[1].split(",")), ledger(bill), target[0]);
            service.updateBudget(bill, "delete");
            assertTrue(ledger(bill).stream().allMatch(row -> row.endsWith(":0")), target[0]);
            registration.markRollback();
            registration.close();
        }
    }

    @Test
    void ledgerRequestReplacesExecMakesEffectiveAndReturnBudgetLowers() {
        // Use target only. The bill is submitted at 600, then edited to two rows of 400 and 100;
        // resubmitting replaces the pending amount with the new total of 500 instead of adding to
        // it.
        registerBudgetControl(BILL, "use", "strong");
        DynamicObject bill = purchase("600");
        service.updateBudget(bill, "submit");
        bill.getDynamicObjectCollection("listentry").get(0).set("amount", new BigDecimal("400"));
        row(bill, "listentry", "budgetitem", materials, "amount", new BigDecimal("100"));
        save(bill);
        service.updateBudget(bill, "submit");
        assertEquals(Arrays.asList("use:pending:500"), ledger(bill));
        // Unsubmit followed by audit leaves a single effective use row of 500.
        service.updateBudget(bill, "unsubmit");
        service.updateBudget(bill, "audit");
        assertEquals(Arrays.asList("use:effective:500"), ledger(bill));

        // Releasing 200 from the Materials entry lowers the effective row to 300, so 1000 - 300 =
        // 700 remains: a 700 bill passes at audit and a 701 bill is blocked.
        service.returnBudget(bill, (Long) project.getPkValue(), (Long) projectBudget.getPkValue(),
                (Long) materialsBudget.getPkValue(), new BigDecimal("200"), null);
        assertEquals(Arrays.asList("use:effective:300"), ledger(bill));
        assertFalse(check(purchase("700"), "audit").isOutOfControl());
        assertTrue(check(purchase("701"), "audit").isOutOfControl());
    }

    @Test
    void initBudgetParamReadsOneControlObjectPerRow() {
        registerBudgetControl(BILL, "occupy", "strong");
        // The bill is left unsaved and has three rows: Materials 100, Labour 50, and a new item
        // Other 5 that has no entry in the project budget.
        DynamicObject bill = purchaseBill(project, materials, "100");
        row(bill, "listentry", "budgetitem", labour, "amount", new BigDecimal("50"));
        row(bill, "listentry", "budgetitem", save(bill("pmbd_budgetitem", "name", "Other")), "amount", new BigDecimal("5"));
        // A query action is kept as given, and one value is produced per row in row order. The
        // first links to the Materials entry, the second carries the budget id and its own amount
        // of 50, and the third has a null entry. A submit operation maps to the request action.
        BudgetParam budgetParam = service.initBudgetParam(bill, "queryProjectBudget");
        assertEquals("queryProjectBudget", budgetParam.budgetAction);
        List<BudgetRegValue> values = budgetParam.getBudgetRegValues();
        assertEquals(3, values.size());
        assertEquals(materialsBudget.getPkValue(), values.get(0).getBudgetEntry().getPkValue());
        assertEquals(projectBudget.getPkValue(), values.get(1).getProBudgetId());
        assertEquals(new BigDecimal("50"), values.get(1).getAmount());
        assertNull(values.get(2).getBudgetEntry());
        assertEquals("requestProjectBudget", service.initBudgetParam(bill, "submit").budgetAction);
    }

    @Test
    void registrationConditionsAndTheErrorsTheyRaise() {
        // With no registration, the 2000 bill is not checked at all: it is not out of control and
        // its message is null rather than empty.
        DynamicObject bill = purchaseBill(project, materials, "2000");
        BudgetValidateResult uncontrolled = check(bill, "submit");
        assertFalse(uncontrolled.isOutOfControl());
        assertNull(uncontrolled.getMsg());

        DynamicObject registration = registerBudgetControl(BILL, "occupy", "strong");
        // Once a registration exists, an operation with no deduction configured, such as print,
        // raises a business exception.
        assertEquals("未配置预算扣减操作。", assertThrows(KDBizException.class, () -> check(bill, "print")).getMessage());
        // A condition on the source entity requires the bill to be saved first. Once saved, the
        // condition is false and the bill passes; after the source type is set to the purchase
        // apply entity, the condition holds and 2000 exceeds the allotment of 1000.
        registration.set("formulajson", "{\"expression\": \"GetSrcEntityNumber() == 'pmct_purchaseapply'\"}");
        save(registration);
        assertTrue(assertThrows(KDBizException.class, () -> check(bill, "submit")).getMessage().contains("需先保存"));
        save(bill);
        assertFalse(check(bill, "submit").isOutOfControl());
        bill.set("sourcebilltype", "pmct_purchaseapply");
        save(bill);
        assertTrue(check(bill, "submit").isOutOfControl());

        // A second registration whose condition also holds for this bill makes the match
        // ambiguous, and an error is raised instead of one registration being picked.
        DynamicObject second = registerBudgetControl(BILL, "use", "weak");
        second.set("formulajson", "{\"expression\": \"project.name == 'P1' && billno == 'PO'\"}");
        save(second);
        assertTrue(assertThrows(KDBizException.class, () -> check(bill, "submit")).getMessage().contains("存在多个符合准入条件的配置"));
    }

    @Test
    void strongControlWinsOverWeakAndEachMessageAppearsOnce() {
        // The uncontrolled bean has strong set but budgetCtrl false, so the merge must ignore it.
        BudgetValidateBean strong = bean(true, true, false, "strong");
        BudgetValidateBean weak = bean(true, false, true, "weak");
        BudgetValidateBean uncontrolled = bean(false, true, false, "none");
        // With strong and weak beans together, both flags come out true, yet the message keeps
        // only the strong text, once, even though strong appears twice. With only weak beans, the
        // weak text appears once and outOfControl stays false.
        BudgetValidateResult result = new BudgetBizServiceImpl().analysisValidateInfo(Arrays.asList(weak, strong, uncontrolled, strong));
        assertTrue(result.isOutOfControl());
        assertTrue(result.isOutOfRemind());
        assertEquals("strong\r\n", result.getMsg());
        result = new BudgetBizServiceImpl().analysisValidateInfo(Arrays.asList(weak, uncontrolled, weak));
        assertFalse(result.isOutOfControl());
        assertEquals("weak\r\n", result.getMsg());
    }

    /**
     * Sets all four fields through setters, since the bean has no constructor that takes them.
     */
    private static BudgetValidateBean bean(boolean budgetCtrl, boolean strong, boolean weak, String msg) {
        BudgetValidateBean bean = new BudgetValidateBean();
        bean.setBudgetCtrl(budgetCtrl);
        bean.setStrongControl(strong);
        bean.setWeakControl(weak);
        bean.setResultMsg(msg);
        return bean;
    }
}

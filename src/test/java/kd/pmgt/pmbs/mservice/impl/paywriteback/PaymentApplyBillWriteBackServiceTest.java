/*
 * Drives the payment apply write-back service with pay bills built from stored payment apply
 * bills, then checks the amounts written back to the apply rows, the apply bill, the contract and
 * the pay item. Each test runs in a transaction that is rolled back afterwards. setUp stores a
 * currency, a contract, a pay item and an audited apply bill with one 1130 row at 13% tax.
 * Requests come from writeBackParams for operations on a pay bill and from refundParams for
 * refund-type operations.
 */
package kd.pmgt.pmbs.mservice.impl.paywriteback;

import static kd.pmgt.pmbs.example.HostExample.bill;
import static kd.pmgt.pmbs.example.HostExample.refundParams;
import static kd.pmgt.pmbs.example.HostExample.row;
import static kd.pmgt.pmbs.example.HostExample.save;
import static kd.pmgt.pmbs.example.HostExample.writeBackParams;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class PaymentApplyBillWriteBackServiceTest {

    /**
     * The single refusal text expected whenever a locked or paid amount would exceed the payable
     * amount.
     */
    private static final String REFUSED = "上游付款申请单的已锁定含税金额/已实付含税金额将超出本次应付含税金额。";

    private final PaymentApplyBillWriteBackService service = new PaymentApplyBillWriteBackService();

    private TXHandle store;

    private DynamicObject currency;

    private DynamicObject contract;

    private DynamicObject payItem;

    private DynamicObject apply;

    private DynamicObject applyEntry;

    @BeforeEach
    void setUp() {
        store = TX.requiresNew();
        // The currency's amtprecision is 2, the field that CurrencyHelper reads as the amount
        // accuracy.
        currency = save(bill("bd_currency", "amtprecision", 2));
        contract = save(bill("pmct_outcontract"));
        payItem = save(bill("pmct_payitem"));
        apply = newApply("1130");
        applyEntry = apply.getDynamicObjectCollection("entryentity").get(0);
    }

    @AfterEach
    void tearDown() {
        store.markRollback();
        store.close();
    }

    /**
     * Each payable amount becomes one row whose unpaid and unlocked amounts start equal to that
     * amount, at 13% tax, on the shared contract and pay item. The bill is saved with status C.
     */
    private DynamicObject newApply(String... payables) {
        DynamicObject newApply = bill("pmct_paymentapply", "billstatus", "C", "currency", currency);
        for (String payable : payables) {
            row(newApply, "entryentity", "thispayableamount", amount(payable), "entryunpayamount", amount(payable),
                    "entryunlockamount", amount(payable), "conttaxrate", amount("13"), "contcurrency", currency,
                    "entrycontract", contract, "payitem", payItem);
        }
        return save(newApply);
    }

    private DynamicObject payBill(DynamicObject applyBill, String payAmount) {
        // Saves a pay bill with status A, sourced from the apply bill. It has one row per apply
        // row, and both its actual pay amount and each row's payable amount equal payAmount.
        DynamicObject payBill = bill("cas_paybill", "billstatus", "A", "currency", currency, "sourcebilltype", "pmct_paymentapply",
                "sourcebillid", applyBill.getPkValue(), "actpayamt", amount(payAmount));
        for (DynamicObject applyRow : applyBill.getDynamicObjectCollection("entryentity")) {
            row(payBill, "entry", "e_sourcebillentryid", applyRow.getPkValue(), "e_payableamt", amount(payAmount));
        }
        return save(payBill);
    }

    private static BigDecimal amount(String value) {
        return new BigDecimal(value);
    }

    private static DynamicObject stored(DynamicObject bill) {
        // Reloads the record by id and entity name, so assertions see what was stored rather than
        // the in-memory object.
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
    }

    private static void assertAmount(String expected, DynamicObject object, String field) {
        // compareTo ignores scale, so "500" matches a stored 500.00.
        assertEquals(0, amount(expected).compareTo(object.getBigDecimal(field)), field + " was " + object.getBigDecimal(field));
    }

    private DynamicObject storedEntry(DynamicObject applyBill) {
        return stored(applyBill).getDynamicObjectCollection("entryentity").get(0);
    }

    private void assertPaid(String paid, String contractTotal, String contractNoTax) {
        assertAmount(paid, storedEntry(apply), "entrypaidamount");
        // Unpaid must equal 1130 minus paid, and the contract's tax-inclusive total must equal the
        // pay item's paid amount.
        assertAmount(amount("1130").subtract(amount(paid)).toString(), storedEntry(apply), "entryunpayamount");
        assertAmount(contractTotal, stored(contract), "totalrealoftaxamount");
        assertAmount(contractNoTax, stored(contract), "totalrealamount");
        assertAmount(contractTotal, stored(payItem), "paidamount");
    }

    @Test
    void saveLocksThePayBillAmountsAndUnsubmitRecomputesTheLock() {
        DynamicObject payBill = payBill(apply, "565");
        // A register row already takes 100 of this apply row. Saving the 565 pay bill therefore
        // locks 565 + 100 = 665 and leaves 1130 - 665 = 465 unlocked.
        DynamicObject register = bill("pmct_paymentregister", "sourcebilltype", "pmct_paymentapply", "sourcebillid", apply.getPkValue());
        row(register, "entryentity", "payapplyno", applyEntry, "thispaymentoftaxamount", amount("100"));
        save(register);
        service.execute(writeBackParams("save", payBill));
        assertAmount("665", storedEntry(apply), "entrylockamount");
        assertAmount("465", storedEntry(apply), "entryunlockamount");

        // Adds a 300 bill moved to status G and a 200 bill, and cuts the first bill to 60.
        // Unsubmit then recomputes the lock from the stored bills instead of adjusting the earlier
        // 665; the expected 360 locked and 770 unlocked still sum to 1130.
        DynamicObject dropped = payBill(apply, "300");
        dropped.set("billstatus", "G");
        save(dropped);
        payBill(apply, "200");
        payBill.set("actpayamt", amount("60"));
        save(payBill);
        service.execute(writeBackParams("unsubmit", payBill));
        assertAmount("360", storedEntry(apply), "entrylockamount");
        assertAmount("770", storedEntry(apply), "entryunlockamount");
    }

    @Test
    void payAndCancelPayMovePaidAmountsPayoffFlagsAndContractTotals() {
        DynamicObject first = payBill(apply, "565");
        // Paying 565 of the 1130 row at 13% tax adds 565 to the paid amounts and 565 / 1.13 =
        // 500.00 excluding tax to both the row and the contract.
        service.execute(writeBackParams("pay", first));
        assertPaid("565", "565", "500.00");
        assertAmount("500.00", storedEntry(apply), "entrypaidexcltaxamount");

        // A second 565 pays the row off exactly and sets the row and bill payoff flags. cancelPay
        // of that bill clears both flags and drops the totals back to 565.
        DynamicObject rest = payBill(apply, "565");
        service.execute(writeBackParams("pay", rest));
        assertPaid("1130", "1130", "1000.00");
        assertTrue(storedEntry(apply).getBoolean("payoff"));
        assertTrue(stored(apply).getBoolean("billpayoff"));
        assertAmount("1130", stored(apply), "allpaidamount");

        service.execute(writeBackParams("cancelPay", rest));
        assertPaid("565", "565", "500.00");
        assertEquals(false, storedEntry(apply).getBoolean("payoff"));
        assertEquals(false, stored(apply).getBoolean("billpayoff"));
    }

    @Test
    void payPastThePayableAmountIsRefusedAndValidationsStoreNothing() {
        // 1200 exceeds the 1130 payable, so pay is refused. The two validate operations that
        // follow leave the paid, contract and lock amounts at zero.
        DynamicObject tooMuch = payBill(apply, "1200");
        KDBizException refused = assertThrows(KDBizException.class, () -> service.execute(writeBackParams("pay", tooMuch)));
        assertEquals(REFUSED, refused.getMessage());

        DynamicObject payBill = payBill(apply, "565");
        service.execute(writeBackParams("payValidate", payBill));
        service.execute(writeBackParams("saveValidate", payBill));
        assertPaid("0", "0", "0");
        assertAmount("0", storedEntry(apply), "entrylockamount");
    }

    @Test
    void payOverSeveralRowsIsRefusedWhateverTheRowOrder() {
        // Tries both orders of rows 109 and 5300, paying 436 on each row. 436 exceeds the 109 row
        // wherever it sits, and nothing is stored on any row or on the contract.
        for (String[] payables : new String[][]{{"109", "5300"}, {"5300", "109"}}) {
            DynamicObject twoRows = newApply(payables);
            DynamicObject payBill = payBill(twoRows, "436");
            KDBizException refused = assertThrows(KDBizException.class, () -> service.execute(writeBackParams("pay", payBill)));
            assertEquals(REFUSED, refused.getMessage());
            for (DynamicObject storedRow : stored(twoRows).getDynamicObjectCollection("entryentity")) {
                assertAmount("0", storedRow, "entrypaidamount");
            }
            assertAmount("0", stored(contract), "totalrealoftaxamount");
        }
    }

    @Test
    void payOfTwoRowsOnOneContractAddsBothToTheContract() {
        // Two 1130 rows each paid 565 both add to the one contract: 1130 with tax and 1130 / 1.13
        // = 1000.00 without. cancelPay takes the contract back to 0.
        DynamicObject twoRows = newApply("1130", "1130");
        DynamicObject payBill = payBill(twoRows, "565");
        service.execute(writeBackParams("pay", payBill));
        assertAmount("1130", stored(twoRows), "allpaidamount");
        assertAmount("1130", stored(contract), "totalrealoftaxamount");
        assertAmount("1000.00", stored(contract), "totalrealamount");
        service.execute(writeBackParams("cancelPay", payBill));
        assertAmount("0", stored(contract), "totalrealoftaxamount");
    }

    @Test
    void aWriteBackThatFailsInItsTransactionStoresNothing() {
        // A first successful pay of 565 sets the baseline that the failing writes below must leave
        // unchanged.
        service.execute(writeBackParams("pay", payBill(apply, "565")));
        // The subclass throws from the single-bill item book step and returns a set holding null
        // from the list step, so both the pay and the refund fail partway; the totals must stay at
        // the 565 baseline.
        PaymentApplyBillWriteBackService failing = new PaymentApplyBillWriteBackService() {
            @Override
            protected void collectItemBook(DynamicObject sourceBill) {
                throw new KDBizException("item book");
            }

            @Override
            protected Set<DynamicObject> collectItemBook(List<DynamicObject> sourceBillList) {
                return Collections.singleton(null);
            }
        };
        DynamicObject payBill = payBill(apply, "565");
        assertThrows(KDBizException.class, () -> failing.execute(writeBackParams("pay", payBill)));
        assertPaid("565", "565", "500.00");
        assertThrows(RuntimeException.class, () -> failing.execute(refundParams("refund", payBill,
                payBill.getDynamicObjectCollection("entry").get(0), apply, applyEntry, amount("113"))));
        assertPaid("565", "565", "500.00");
    }

    @Test
    void cancelRefundOnANegativeApplyBillKeepsItsLock() {
        // A negative apply of -1130 is locked and paid at -565. After a refund of 113 and its
        // cancel, paid is back at -565, and the unlocked amount stays at -1130 - (-565) = -565.
        DynamicObject negative = newApply("-1130");
        DynamicObject negativeEntry = negative.getDynamicObjectCollection("entryentity").get(0);
        DynamicObject payBill = payBill(negative, "-565");
        service.execute(writeBackParams("save", payBill));
        service.execute(writeBackParams("pay", payBill));
        DynamicObject payEntry = payBill.getDynamicObjectCollection("entry").get(0);
        service.execute(refundParams("refund", payBill, payEntry, negative, negativeEntry, amount("113")));
        service.execute(refundParams("cancelRefund", payBill, payEntry, negative, negativeEntry, amount("113")));
        assertAmount("-565", storedEntry(negative), "entrypaidamount");
        assertAmount("-565", storedEntry(negative), "entryunlockamount");
    }

    @Test
    void deleteAndChargebackReleaseTheLockOnceOnly() {
        // Save locks 565 and delete releases it, back to 1130 unlocked. A later chargeback of the
        // same bill is refused and the lock stays 0, so the release happens only once.
        DynamicObject payBill = payBill(apply, "565");
        service.execute(writeBackParams("save", payBill));
        service.execute(writeBackParams("delete", payBill));
        assertAmount("0", storedEntry(apply), "entrylockamount");
        assertAmount("1130", storedEntry(apply), "entryunlockamount");
        assertThrows(KDBizException.class, () -> service.execute(writeBackParams("chargeback", payBill)));
        assertAmount("0", storedEntry(apply), "entrylockamount");
    }

    @Test
    void dispatchReadsTheOperationAndBillFromEitherKey() {
        DynamicObject payBill = payBill(apply, "565");
        // A hand-built map names the operation under operation and the bill under info, and the
        // pay is applied once.
        Map<String, Object> param = new HashMap<>();
        param.put("operation", "pay");
        param.put("info", payBill);
        service.execute(listOf(param));
        assertPaid("565", "565", "500.00");

        // An operation with no write-back such as print, or a bare string argument, changes
        // nothing. An empty list, or a map with no operation, raises a business exception.
        service.execute(writeBackParams("print", payBill));
        service.execute("pay");
        assertPaid("565", "565", "500.00");
        assertThrows(KDBizException.class, () -> service.execute(new ArrayList<Map<String, Object>>()));
        assertThrows(KDBizException.class, () -> service.execute(listOf(new HashMap<>())));
    }

    private static List<Map<String, Object>> listOf(Map<String, Object> param) {
        List<Map<String, Object>> params = new ArrayList<>();
        params.add(param);
        return params;
    }

    @Test
    void refundLowersPaidAmountsAndCancelRefundRestoresThem() {
        DynamicObject payBill = payBill(apply, "565");
        service.execute(writeBackParams("pay", payBill));
        DynamicObject payEntry = payBill.getDynamicObjectCollection("entry").get(0);
        // A refund of -113 lowers paid from 565 to 452 and the excluding-tax amount from 500 to
        // 400.00, and cancelRefund of 113 restores them. Renote of 565 clears paid to 0 until
        // cancelRenote restores it.
        service.execute(refundParams("refund", payBill, payEntry, apply, applyEntry, amount("-113")));
        assertPaid("452", "452", "400.00");
        assertAmount("400.00", storedEntry(apply), "entrypaidexcltaxamount");
        service.execute(refundParams("cancelRefund", payBill, payEntry, apply, applyEntry, amount("113")));
        assertPaid("565", "565", "500.00");
        service.execute(refundParams("renote", payBill, payEntry, apply, applyEntry, amount("565")));
        assertPaid("0", "0", "0.00");
        service.execute(refundParams("cancelRenote", payBill, payEntry, apply, applyEntry, amount("565")));
        assertPaid("565", "565", "500.00");
    }

    @Test
    void refundPastThePaidAmountIsRefusedAndValidationsStoreNothing() {
        DynamicObject payBill = payBill(apply, "565");
        service.execute(writeBackParams("pay", payBill));
        DynamicObject payEntry = payBill.getDynamicObjectCollection("entry").get(0);
        // Refunding 600 against the 565 paid is refused with the shared message. refundValidate of
        // 113 passes, cancelRefundValidate of 600 is refused, and none of these change stored
        // amounts.
        KDBizException refused = assertThrows(KDBizException.class,
                () -> service.execute(refundParams("refund", payBill, payEntry, apply, applyEntry, amount("600"))));
        assertEquals(REFUSED, refused.getMessage());
        service.execute(refundParams("refundValidate", payBill, payEntry, apply, applyEntry, amount("113")));
        assertThrows(KDBizException.class,
                () -> service.execute(refundParams("cancelRefundValidate", payBill, payEntry, apply, applyEntry, amount("600"))));
        assertPaid("565", "565", "500.00");
    }

    @Test
    void oneRefundBatchWritesEveryApplyBillAndAccumulatesTheirContract() {
        DynamicObject secondApply = newApply("1130");
        DynamicObject secondEntry = secondApply.getDynamicObjectCollection("entryentity").get(0);
        DynamicObject firstPay = payBill(apply, "565");
        DynamicObject secondPay = payBill(secondApply, "226");
        service.execute(writeBackParams("pay", firstPay));
        service.execute(writeBackParams("pay", secondPay));
        // Merges the refundPayInfos lists of two requests into one batch. The refund of 113 leaves
        // the first apply at 452 and the refund of 226 clears the second, so the shared contract
        // and pay item go from 565 + 226 = 791 to 791 - 113 - 226 = 452.
        HashMap<String, Object> batch = refundParams("refund", firstPay, firstPay.getDynamicObjectCollection("entry").get(0),
                apply, applyEntry, amount("113"));
        List<Object> infos = new ArrayList<>((List<?>) batch.get("refundPayInfos"));
        infos.addAll((List<?>) refundParams("refund", secondPay, secondPay.getDynamicObjectCollection("entry").get(0),
                secondApply, secondEntry, amount("226")).get("refundPayInfos"));
        batch.put("refundPayInfos", infos);
        service.execute(batch);
        assertAmount("452", storedEntry(apply), "entrypaidamount");
        assertAmount("0", storedEntry(secondApply), "entrypaidamount");
        assertAmount("452", stored(contract), "totalrealoftaxamount");
        assertAmount("400.00", stored(contract), "totalrealamount");
        assertAmount("452", stored(payItem), "paidamount");
    }

    @Test
    void refundOfTwoRowsOfOneApplyBillLowersEachRowByItsOwnAmount() {
        DynamicObject twoRows = newApply("1130", "1130");
        DynamicObject payBill = payBill(twoRows, "565");
        service.execute(writeBackParams("pay", payBill));
        BigDecimal contractPaid = stored(contract).getBigDecimal("totalrealoftaxamount");
        List<DynamicObject> payRows = payBill.getDynamicObjectCollection("entry");
        List<DynamicObject> applyRows = twoRows.getDynamicObjectCollection("entryentity");
        // Puts both rows' entry infos under the first refund bill, so one request refunds 109 from
        // row one (565 to 456) and 106 from row two (565 to 459). The contract drops by their sum
        // of 215, and the bill and the pay item end at 915.
        HashMap<String, Object> refund = refundParams("refund", payBill, payRows.get(0), twoRows, applyRows.get(0), amount("109"));
        List<Object> entryInfos = new ArrayList<>((List<?>) refundInfo(refund).get("entryInfos"));
        entryInfos.addAll((List<?>) refundInfo(refundParams("refund", payBill, payRows.get(1), twoRows, applyRows.get(1),
                amount("106"))).get("entryInfos"));
        refundInfo(refund).put("entryInfos", entryInfos);
        service.execute(refund);
        List<DynamicObject> storedRows = stored(twoRows).getDynamicObjectCollection("entryentity");
        assertAmount("456", storedRows.get(0), "entrypaidamount");
        assertAmount("459", storedRows.get(1), "entrypaidamount");
        assertAmount("915", stored(twoRows), "allpaidamount");
        assertAmount(contractPaid.subtract(amount("215")).toString(), stored(contract), "totalrealoftaxamount");
        assertAmount("915", stored(payItem), "paidamount");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> refundInfo(HashMap<String, Object> params) {
        return ((List<Map<String, Object>>) params.get("refundPayInfos")).get(0);
    }
}

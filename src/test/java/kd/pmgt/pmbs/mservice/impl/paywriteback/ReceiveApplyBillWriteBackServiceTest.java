/*
 * Tests the receive-apply write-back service against bills saved into a store that each test rolls
 * back. setUp opens a transaction handle, then saves a currency, a contract, an income item and an
 * income apply with one row of 1130 at 13%. tearDown marks the handle for rollback and closes it,
 * so nothing saved survives between tests. Each test builds receipts that point back at apply rows
 * and runs execute through writeBackParams with an operation key. It then checks the row's
 * received amounts, the contract totals and the income item's paid amount.
 */
package kd.pmgt.pmbs.mservice.impl.paywriteback;

import static kd.pmgt.pmbs.example.HostExample.bill;
import static kd.pmgt.pmbs.example.HostExample.row;
import static kd.pmgt.pmbs.example.HostExample.save;
import static kd.pmgt.pmbs.example.HostExample.writeBackParams;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ReceiveApplyBillWriteBackServiceTest {

    private final ReceiveApplyBillWriteBackService service = new ReceiveApplyBillWriteBackService();

    /**
     * Opened before anything is saved, so closing it after markRollback puts the store back as it
     * was before the test.
     */
    private TXHandle store;

    private DynamicObject contract;

    private DynamicObject incomeItem;

    private DynamicObject incomeApply;

    @BeforeEach
    void setUp() {
        // Must come first, because the handle takes its snapshot when created and bills saved
        // earlier would survive the rollback.
        store = TX.requiresNew();
        DynamicObject currency = save(bill("bd_currency", "amtprecision", 2));
        contract = save(bill("pmct_incontract"));
        incomeItem = save(bill("pmct_incomeitem"));
        // The header currency is also the row's contract currency; its amtprecision of 2 matches
        // the two-decimal no-tax figures expected below.
        incomeApply = bill("pmct_incomeapply", "billstatus", "C", "currency", currency);
        // Unreceived starts equal to the applied 1130, so the row can take at most 1130 in
        // receipts.
        row(incomeApply, "entryentity", "applyoftaxamount", new BigDecimal("1130"), "entryunrecamount", new BigDecimal("1130"),
                "conttaxrate", new BigDecimal("13"), "contcurrency", currency, "entrycontract", contract, "incomeitem", incomeItem);
        save(incomeApply);
    }

    @AfterEach
    void tearDown() {
        store.markRollback();
        store.close();
    }

    /**
     * Saves a new receipt whose single entry row points at the apply's first row by pk, with the
     * same amount on the header and the row.
     */
    private DynamicObject receipt(String amount) {
        DynamicObject receipt = bill("cas_recbill", "currency", incomeApply.get("currency"), "sourcebilltype", "pmct_incomeapply",
                "sourcebillid", incomeApply.getPkValue(), "actrecamt", new BigDecimal(amount));
        row(receipt, "entry", "e_sourcebillentryid", incomeApply.getDynamicObjectCollection("entryentity").get(0).getPkValue(),
                "e_receivableamt", new BigDecimal(amount));
        return save(receipt);
    }

    /**
     * With one row and one contract, the contract totals and the income item's paid amount equal
     * the row's received figures. For received 565, unreceived is 1130 - 565 = 565 and no-tax is
     * 565 / 1.13 = 500.00.
     */
    private void assertReceived(String received, String noTax, boolean allReceived) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(incomeApply.getPkValue(), "pmct_incomeapply");
        DynamicObject entry = stored.getDynamicObjectCollection("entryentity").get(0);
        DynamicObject storedContract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
        assertEquals(new BigDecimal(received), entry.getBigDecimal("entryrecamount"));
        // Unreceived is derived from received, so received plus unreceived must stay 1130.
        assertEquals(new BigDecimal("1130").subtract(new BigDecimal(received)), entry.getBigDecimal("entryunrecamount"));
        assertEquals(new BigDecimal(noTax), entry.getBigDecimal("entryrecnotaxamount"));
        assertEquals(allReceived, entry.getBoolean("isentryallrec"));
        assertEquals(allReceived, stored.getBoolean("isbillreceive"));
        assertEquals(new BigDecimal(received), storedContract.getBigDecimal("totalrealoftaxamount"));
        assertEquals(new BigDecimal(noTax), storedContract.getBigDecimal("totalrealamount"));
        assertEquals(new BigDecimal(received), BusinessDataServiceHelper.loadSingle(incomeItem.getPkValue(), "pmct_incomeitem").getBigDecimal("paidamount"));
    }

    @Test
    void receiveAndCancelReceiveMoveReceivedAmountsContractTotalsAndIncomeItem() {
        // Kept so the later cancel reverses this receipt and not the second one.
        DynamicObject first = receipt("565");
        service.execute(writeBackParams("receive", first));
        assertReceived("565", "500.00", false);
        service.execute(writeBackParams("receive", receipt("565")));
        // Two receipts of 565 reach exactly 1130, so the row and the bill both turn all received;
        // 1130 / 1.13 = 1000.00.
        assertReceived("1130", "1000.00", true);
        // Cancelling only the first receipt takes back its 565 and clears both all-received flags.
        service.execute(writeBackParams("cancelreceive", first));
        assertReceived("565", "500.00", false);
    }

    @Test
    void receivePastTheReceivableAmountIsRefusedAndValidationsStoreNothing() {
        DynamicObject tooMuch = receipt("1200");
        // 1200 exceeds the 1130 unreceived, so receive throws.
        assertThrows(KDBizException.class, () -> service.execute(writeBackParams("receive", tooMuch)));
        // Cancelling a receipt that was never received is refused as well.
        assertThrows(KDBizException.class, () -> service.execute(writeBackParams("cancelreceive", receipt("100"))));
        // These two operation keys must store nothing; the zero figures checked below prove it.
        service.execute(writeBackParams("recSureValidate", receipt("565")));
        service.execute(writeBackParams("unSettleValidate", receipt("565")));
        assertReceived("0", "0", false);
    }

    @Test
    void receiptOfTwoRowsMovesEachRowByItsOwnAmountAndTheContractByTheirSum() {
        // Adds a second 1130 row on the same contract and income item, then saves it so the
        // receipt can point at its pk.
        row(incomeApply, "entryentity", "applyoftaxamount", new BigDecimal("1130"), "entryunrecamount", new BigDecimal("1130"),
                "conttaxrate", new BigDecimal("13"), "contcurrency", incomeApply.get("currency"), "entrycontract", contract,
                "incomeitem", incomeItem);
        save(incomeApply);
        List<DynamicObject> rows = incomeApply.getDynamicObjectCollection("entryentity");
        DynamicObject receipt = bill("cas_recbill", "currency", incomeApply.get("currency"), "sourcebilltype", "pmct_incomeapply",
                "sourcebillid", incomeApply.getPkValue(), "actrecamt", new BigDecimal("791"));
        row(receipt, "entry", "e_sourcebillentryid", rows.get(0).getPkValue(), "e_receivableamt", new BigDecimal("565"));
        row(receipt, "entry", "e_sourcebillentryid", rows.get(1).getPkValue(), "e_receivableamt", new BigDecimal("226"));
        save(receipt);
        service.execute(writeBackParams("receive", receipt));
        List<DynamicObject> storedRows = BusinessDataServiceHelper.loadSingle(incomeApply.getPkValue(), "pmct_incomeapply")
                .getDynamicObjectCollection("entryentity");
        assertEquals(new BigDecimal("565"), storedRows.get(0).getBigDecimal("entryrecamount"));
        assertEquals(new BigDecimal("226"), storedRows.get(1).getBigDecimal("entryrecamount"));
        DynamicObject storedContract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
        assertEquals(new BigDecimal("791"), storedContract.getBigDecimal("totalrealoftaxamount"));
        // Both rows share one contract, so the contract takes the sum: 791 with tax and 791 / 1.13
        // = 700.00 without.
        assertEquals(new BigDecimal("700.00"), storedContract.getBigDecimal("totalrealamount"));
        // Cancelling the same receipt reverses both rows, taking the contract total back to zero.
        service.execute(writeBackParams("cancelreceive", receipt));
        storedContract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
        assertEquals(new BigDecimal("0"), storedContract.getBigDecimal("totalrealoftaxamount"));
    }
}

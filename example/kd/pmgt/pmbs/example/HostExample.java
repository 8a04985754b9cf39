/*
 * Runs three scenarios from a plain main method. Each one writes bills into the store through
 * BusinessDataServiceHelper and SaveServiceHelper, calls a service and reads the stored records
 * back to print them. The write-back part builds a currency, contracts, items and an apply bill,
 * plus a pay bill or receipt that points back at it, then drives the write-back services one
 * operation at a time. The budget part registers purchase bills for control, holds and releases
 * amounts on a project budget and asks for checks. The invoice part sets the request context and
 * asks for the invoice page addresses.
 */
package kd.pmgt.pmbs.example;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.invoicecloud.IFrameParam;
import kd.pmgt.pmbs.business.invoicecloud.ImportInvoiceParam;
import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateResult;
import kd.pmgt.pmbs.mservice.impl.budget.ProjectBudgetServiceImpl;
import kd.pmgt.pmbs.mservice.impl.invoicecloud.InvoiceForPCServiceImpl;
import kd.pmgt.pmbs.mservice.impl.paywriteback.PaymentApplyBillWriteBackService;
import kd.pmgt.pmbs.mservice.impl.paywriteback.ReceiveApplyBillWriteBackService;

/**
 * The host's part, as the host platform would play it: fills the in-memory store (stubs/) with a
 * small data set and calls each service once, printing what comes back and what was stored.
 */
public class HostExample {

    /**
     * Each scenario prints its own lines. Any exception other than the refused payment that
     * writeBack catches ends the run before the later scenarios.
     */
    public static void main(String[] args) throws Exception {
        writeBack();
        budget();
        invoice();
    }

    /**
     * A new bill of the entity with the given field/value pairs, not yet stored.
     */
    public static DynamicObject bill(String entity, Object... fieldValues) {
        return fill(BusinessDataServiceHelper.newDynamicObject(entity), fieldValues);
    }

    /**
     * A new row of the bill's entry with the given field/value pairs.
     */
    public static DynamicObject row(DynamicObject bill, String entry, Object... fieldValues) {
        return fill(bill.getDynamicObjectCollection(entry).addNew(), fieldValues);
    }

    /**
     * Saves this one bill and hands back the same object, so a call can wrap bill(...) and the
     * result can still be used as a reference or for its key.
     */
    public static DynamicObject save(DynamicObject bill) {
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /**
     * fieldValues alternate field name and value. An even index must hold a String, or the cast
     * fails, and an odd count makes the last i + 1 read past the end of the array. Example:
     * "billno", "OC-001" sets billno to OC-001.
     */
    private static DynamicObject fill(DynamicObject object, Object... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return object;
    }

    private static void writeBack() {
        // Currency, contract and pay item are stored first because the apply bill and its entry
        // refer to them.
        DynamicObject currency = save(bill("bd_currency", "number", "CNY", "amtprecision", 2));
        DynamicObject contract = save(bill("pmct_outcontract", "billno", "OC-001"));
        DynamicObject payItem = save(bill("pmct_payitem", "name", "Progress payment"));
        DynamicObject apply = bill("pmct_paymentapply", "billno", "PA-001", "billstatus", "C", "currency", currency);
        // The entry starts with payable, unpaid and unlocked all at 1130 and a rate of 13. Both
        // 1130 and the 565 paid below divide evenly by 1.13, giving 1000 and 500.
        DynamicObject applyEntry = row(apply, "entryentity", "thispayableamount", new BigDecimal("1130"),
                "entryunpayamount", new BigDecimal("1130"), "entryunlockamount", new BigDecimal("1130"),
                "conttaxrate", new BigDecimal("13"), "contcurrency", currency, "entrycontract", contract, "payitem", payItem);
        // The apply bill is saved before the pay bill is built, since the pay bill copies the
        // apply bill's key and its entry's key.
        save(apply);
        // The pay bill names its source by entity name and key on the header, and by entry key on
        // its row, tying 565 of the 1130 to the apply entry.
        DynamicObject payBill = bill("cas_paybill", "billno", "PB-001", "billstatus", "A", "currency", currency, "bizdate", new Date(),
                "sourcebilltype", "pmct_paymentapply", "sourcebillid", apply.getPkValue(), "actpayamt", new BigDecimal("565"));
        DynamicObject payEntry = row(payBill, "entry", "e_sourcebillentryid", applyEntry.getPkValue(), "e_payableamt", new BigDecimal("565"));
        save(payBill);

        PaymentApplyBillWriteBackService payService = new PaymentApplyBillWriteBackService();
        // Each operation runs in turn on the same pay bill. The apply bill, contract and pay item
        // are reloaded after every call, so each printed line shows the stored state after that
        // step.
        for (String operate : Arrays.asList("save", "pay", "cancelPay")) {
            payService.execute(writeBackParams(operate, payBill));
            printApply(operate, apply, contract, payItem);
        }
        // Pays again so that the refund and its cancel below run against a paid pay bill.
        payService.execute(writeBackParams("pay", payBill));
        // A refund of 113 on the pay bill's single entry, tied to the apply entry through the
        // nested source info. The cancel passes the same amount.
        payService.execute(refundParams("refund", payBill, payEntry, apply, applyEntry, new BigDecimal("113")));
        printApply("refund 113", apply, contract, payItem);
        payService.execute(refundParams("cancelRefund", payBill, payEntry, apply, applyEntry, new BigDecimal("113")));
        printApply("cancelRefund 113", apply, contract, payItem);
        // The stored pay bill is raised to 1000 and paid again. A KDBizException from that call is
        // caught and printed, so the run goes on to the receipt part.
        payBill.set("actpayamt", new BigDecimal("1000"));
        save(payBill);
        try {
            payService.execute(writeBackParams("pay", payBill));
        } catch (KDBizException e) {
            System.out.println("pay 1000 more refused: " + e.getMessage());
        }

        // The receipt side mirrors the payment side: an income apply bill of 1130 on an
        // in-contract and an income item, and a receipt that points back at its entry. The income
        // item is saved inline while the entry is built.
        DynamicObject inContract = save(bill("pmct_incontract", "billno", "IC-001"));
        DynamicObject incomeApply = bill("pmct_incomeapply", "billno", "IA-001", "billstatus", "C", "currency", currency);
        DynamicObject incomeEntry = row(incomeApply, "entryentity", "applyoftaxamount", new BigDecimal("1130"),
                "entryunrecamount", new BigDecimal("1130"), "conttaxrate", new BigDecimal("13"), "contcurrency", currency,
                "entrycontract", inContract, "incomeitem", save(bill("pmct_incomeitem", "name", "Milestone")));
        save(incomeApply);
        DynamicObject receipt = bill("cas_recbill", "billno", "RB-001", "currency", currency, "sourcebilltype", "pmct_incomeapply",
                "sourcebillid", incomeApply.getPkValue(), "actrecamt", new BigDecimal("1130"));
        row(receipt, "entry", "e_sourcebillentryid", incomeEntry.getPkValue(), "e_receivableamt", new BigDecimal("1130"));
        save(receipt);
        ReceiveApplyBillWriteBackService receiveService = new ReceiveApplyBillWriteBackService();
        // Runs receive and then cancelreceive on the same receipt. After each, the income apply
        // bill and the in-contract are reloaded to print what was stored.
        for (String operate : Arrays.asList("receive", "cancelreceive")) {
            receiveService.execute(writeBackParams(operate, receipt));
            // Reads the stored copy by key rather than the local object, so the figures are those
            // the service saved.
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(incomeApply.getPkValue(), "pmct_incomeapply");
            DynamicObject entry = stored.getDynamicObjectCollection("entryentity").get(0);
            System.out.println(operate + ": received " + entry.getBigDecimal("entryrecamount") + ", unreceived " + entry.getBigDecimal("entryunrecamount")
                    + ", bill received " + stored.getBoolean("isbillreceive") + ", contract total "
                    + BusinessDataServiceHelper.loadSingle(inContract.getPkValue(), "pmct_incontract").getBigDecimal("totalrealoftaxamount")
                    + ", income item " + entry.getDynamicObject("incomeitem").getBigDecimal("paidamount"));
        }
    }

    /**
     * What a pay bill or receipt operation hands the write-back service.
     */
    public static List<Map<String, Object>> writeBackParams(String operate, DynamicObject bill) {
        // Builds one map per call, wrapped in a one-element list: the operation name plus the
        // bill's key and entity name. The entity name is read from the data entity type, so the
        // same builder serves both pay bills and receipts.
        Map<String, Object> param = new HashMap<>();
        param.put("operate", operate);
        param.put("targetpk", bill.getPkValue());
        param.put("targetentity", bill.getDataEntityType().getName());
        return Collections.singletonList(param);
    }

    /**
     * What a refund, renote or their cancel hands the write-back service: one pay bill entry and its apply bill entry.
     */
    public static HashMap<String, Object> refundParams(String operate, DynamicObject payBill, DynamicObject payEntry,
                                                       DynamicObject apply, DynamicObject applyEntry, BigDecimal amount) {
        // Built inside out. The source (apply bill and its entry) goes into the entry info (pay
        // bill entry and amount). That goes into the bill info (pay bill), which sits under
        // refundPayInfos beside the operation name. Every list holds one element.
        Map<String, Object> source = new HashMap<>();
        source.put("sourceEntity", "pmct_paymentapply");
        source.put("sourcePk", apply.getPkValue());
        source.put("sourceEntryPks", Collections.singletonList(applyEntry.getPkValue()));
        Map<String, Object> entry = new HashMap<>();
        entry.put("targetEntryPk", payEntry.getPkValue());
        entry.put("refundAmt", amount);
        entry.put("sourceInfos", Collections.singletonList(source));
        Map<String, Object> info = new HashMap<>();
        info.put("targetBillType", "cas_paybill");
        info.put("targetPk", payBill.getPkValue());
        info.put("entryInfos", Collections.singletonList(entry));
        HashMap<String, Object> params = new HashMap<>();
        params.put("operate", operate);
        params.put("refundPayInfos", Collections.singletonList(info));
        return params;
    }

    private static void printApply(String operate, DynamicObject apply, DynamicObject contract, DynamicObject payItem) {
        // Reloads by key rather than reading the objects passed in. The first entry is read
        // because the apply bill was built with one.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(apply.getPkValue(), "pmct_paymentapply");
        DynamicObject entry = stored.getDynamicObjectCollection("entryentity").get(0);
        DynamicObject storedContract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        System.out.println(operate + ": locked " + entry.getBigDecimal("entrylockamount") + ", paid " + entry.getBigDecimal("entrypaidamount")
                + " (" + entry.getBigDecimal("entrypaidexcltaxamount") + " excl. tax), unpaid " + entry.getBigDecimal("entryunpayamount")
                + ", paid off " + stored.getBoolean("billpayoff") + ", contract totals " + storedContract.getBigDecimal("totalrealoftaxamount")
                + "/" + storedContract.getBigDecimal("totalrealamount") + ", pay item "
                + BusinessDataServiceHelper.loadSingle(payItem.getPkValue(), "pmct_payitem").getBigDecimal("paidamount"));
    }

    /**
     * Builds two budget items on one project budget, 1000 for Materials and 500 for Labour. Only
     * Materials is used by the purchase bills.
     */
    private static void budget() {
        DynamicObject project = save(bill("pmas_project", "name", "Example project"));
        DynamicObject materials = save(bill("pmbd_budgetitem", "name", "Materials"));
        DynamicObject labour = save(bill("pmbd_budgetitem", "name", "Labour"));
        DynamicObject projectBudget = bill("pmbs_projectbudget", "project", project);
        DynamicObject materialsBudget = row(projectBudget, "budgetentry", "budgetitem", materials, "budgetamount", new BigDecimal("1000"));
        row(projectBudget, "budgetentry", "budgetitem", labour, "budgetamount", new BigDecimal("500"));
        save(projectBudget);
        // The strong mode stored here is what ProjectBudgetValidateServiceImpl turns into the
        // strong-control flag when an amount is over balance.
        registerBudgetControl("pmct_purchasebill", "occupyanduse", "strong");

        ProjectBudgetServiceImpl budgetService = new ProjectBudgetServiceImpl();
        // The first bill's 600 is checked against the 1000 on Materials. It is then submitted and
        // audited, which the rules registered in registerBudgetControl map to requestProjectBudget
        // and execProjectBudget.
        DynamicObject first = save(purchaseBill(project, materials, "600"));
        BudgetValidateResult result = (BudgetValidateResult) budgetService.validateBudget(first, "submit");
        System.out.println("check 600 of 1000: strong " + result.isOutOfControl() + ", weak " + result.isOutOfRemind());
        budgetService.updateBudget(first, "submit");
        budgetService.updateBudget(first, "audit");
        // The second bill's 500 is checked while the first bill holds 600, which leaves 1000 − 600
        // = 400 under the balance rule of ProjectBudgetValidateServiceImpl.
        DynamicObject second = save(purchaseBill(project, materials, "500"));
        result = (BudgetValidateResult) budgetService.validateBudget(second, "submit");
        System.out.println("check 500 after 600 held: strong " + result.isOutOfControl() + ", message " + result.getMsg().trim());
        // Releases 200 of the first bill's amount on the Materials entry, with the keys cast to
        // Long. If 200 comes off the 600, the balance seen by the second bill becomes 1000 − 400 =
        // 600, which is enough for 500.
        budgetService.returnBudget(first, (Long) project.getPkValue(), (Long) projectBudget.getPkValue(),
                (Long) materialsBudget.getPkValue(), new BigDecimal("200"), new Date());
        result = (BudgetValidateResult) budgetService.validateBudget(second, "submit");
        System.out.println("check 500 after 200 of 600 released: strong " + result.isOutOfControl());
        // Prints the action and the count of control objects. getBudgetRegValues yields one
        // control object per listentry row, and the purchase bill has one row.
        BudgetParam budgetParam = budgetService.initBudgetParam(second, "queryProjectBudget");
        System.out.println("queryProjectBudget: action " + budgetParam.budgetAction + ", control objects " + budgetParam.getBudgetRegValues().size());
    }

    /**
     * A purchase bill of one row on the project and budget item.
     */
    public static DynamicObject purchaseBill(DynamicObject project, DynamicObject budgetItem, String amount) {
        // Every purchase bill gets the same bill number PO and the current date as its period. The
        // bills are told apart by key.
        DynamicObject purchase = bill("pmct_purchasebill", "billno", "PO", "project", project, "period", new Date());
        row(purchase, "listentry", "budgetitem", budgetItem, "amount", new BigDecimal(amount));
        return purchase;
    }

    /**
     * Registers the bill type for budget control: its control objects (project and period on the
     * header, budget item and amount on the rows of listentry) and its operation rules.
     */
    public static DynamicObject registerBudgetControl(String entity, String controlTarget, String controlMode) {
        // One registration row holds the control target and mode. Each of the four control-object
        // rows below points back at it through bizunitid.
        DynamicObject registration = save(bill("pmbs_structofbill", "fieldtable", entity, "formulajson", "",
                "controltarget", controlTarget, "controlmode", controlMode));
        // Pairs of control-object type and field key. Keys with a dot name an entry and a field,
        // so budget item and amount are read per listentry row, while project and period come from
        // the header.
        String[][] fields = {{"project", "project"}, {"budgetitem", "listentry.budgetitem"}, {"amount", "listentry.amount"}, {"period", "period"}};
        for (String[] field : fields) {
            save(bill("pmbs_bgcontrolbizreg", "fieldtable", entity, "bizunitid", registration.getPkValue(), "type", field[0], "fieldkey", field[1]));
        }
        // Maps each operation key to a budget action, saved as one rule set per operation.
        String[][] rules = {{"submit", "requestProjectBudget"}, {"audit", "execProjectBudget"}, {"unaudit", "returnProjectBudget"},
                {"unsubmit", "clearProjectBudget"}, {"save", "requestAndExecProjectBudget"}, {"delete", "returnAndClearProjectBudget"}};
        // The list returned for the entity is cleared and refilled, so it holds these six keys,
        // each with a zh_CN name equal to its key.
        List<Map<String, Object>> operations = EntityMetadataCache.getDataEntityOperate(entity);
        operations.clear();
        for (String[] rule : rules) {
            DynamicObject ruleSet = bill("bos_opbizruleset", "objecttype", entity, "opbizrule", rule[1]);
            row(ruleSet, "entryentity", "operationkey", rule[0]);
            save(ruleSet);
            Map<String, Object> operation = new HashMap<>();
            LinkedHashMap<String, String> name = new LinkedHashMap<>();
            name.put("zh_CN", rule[0]);
            operation.put("key", rule[0]);
            operation.put("name", name);
            operations.add(operation);
        }
        return registration;
    }

    private static void invoice() throws Exception {
        // The user and client path are set on the request context before the frame is built. The
        // supplier passed to getFrameParam provides the page id.
        RequestContext.get().setUserId("10086");
        RequestContext.get().setClientFullContextPath("http://127.0.0.1:8080/ierp/");
        DynamicObject config = bill("inv_config", "client_id", "pm-client", "client_secret", "pm-secret", "taxregnum", "91110000X");
        DynamicObject org = bill("bos_org", "name", "示例 公司");
        IFrameParam frame = new InvoiceForPCServiceImpl().getFrameParam(new ImportInvoiceParam(config, "PA-001", "", org), () -> "page-1");
        System.out.println("invoice page: " + frame.getUrl());
        System.out.println("invoice socket: " + frame.getSocketUrl());
    }
}

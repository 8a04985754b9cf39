/*
 * Dispatches bill write-back requests to per-operation hook methods that subclasses override.
 * execute sends a List to the bill path, which builds a BillWriteBackParam from the first map,
 * loads the bill by key when no bill object is passed, asks the subclass for the source bill
 * through getSourceBill and then switches on the operation code. A HashMap goes to the refund
 * path, which converts it to a RefundRenoteOrCancelParam and switches on its own codes. Every hook
 * has an empty default, so an operation whose hook is not overridden does nothing. The helper
 * methods at the end save bills in a transaction of their own, and the last two roll back together
 * on any failure.
 */
package kd.pmgt.pmbs.mservice.impl.paywriteback.base;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.mservice.impl.caswriteback.BussinessBillWriteBackService;

/**
 * 单据反写操作抽象类
 * 按业务操作分发到保存、提交、删除、付款、退款及各类校验的处理方法
 */
public abstract class AbstractPayBillWriteBackService implements BussinessBillWriteBackService {

    /**
     * Shared by both entry paths, and each path logs its full parameters as JSON before doing
     * anything else.
     */
    private static final Log logger = LogFactory.getLog(AbstractPayBillWriteBackService.class);

    /**
     * The path is chosen by runtime type only: a List goes to the bill path, and a HashMap,
     * including subclasses such as LinkedHashMap, goes to the refund path. Null or any other type,
     * such as a TreeMap, falls through both checks and nothing happens, with no error.
     */
    @Override
    public void execute(Object params) {
        if(params instanceof List) {
            // The cast is unchecked, so a list of another element type only fails with
            // ClassCastException when its first element is read as a map.
            doExecute((List<Map<String, Object>>) params);
        } else if (params instanceof HashMap){
            doReFundOpEvents((HashMap<String, Object>) params);
        }
    }

    /**
     * 反写入口方法
     * @param params
     */
    protected void doExecute(List<Map<String, Object>> params) {
        logger.info("paybillwriteback start,params:{}", SerializationUtils.toJsonString(params));
        // Only the first map of the list is read, and any further elements are ignored. A null or
        // empty list goes to the else branch and throws.
        if(params != null && params.size() != 0) {
            Map<String, Object> dataMap = params.get(0);
            // The operation code is taken from "operate", or from "operation" when "operate" is
            // absent or null.
            String operate = (String)(dataMap.get("operate") != null ? dataMap.get("operate") : dataMap.get("operation"));
            BillWriteBackParam writeBackParam = new BillWriteBackParam();
            writeBackParam.setOperate(operate);
            BillWriteBackParam.BillInfo billInfo = new BillWriteBackParam.BillInfo();
            DynamicObject info = (DynamicObject) dataMap.get("info");
            // The cast requires a Long, so a key stored as another numeric type, such as Integer,
            // throws ClassCastException here.
            Long targetPk = (Long) dataMap.get("targetpk");
            // Either a ready bill object or a non-zero key must be present. For example, info null
            // with targetpk 0 throws here, while info null with targetpk 1001 goes on to load the
            // bill.
            if(info == null && (targetPk == null || targetPk == 0)) {
                throw new KDBizException(ResManager.loadKDString("反写上游单据失败，获取上游单据数据失败。", "AbstractPayBillWriteBackService_1", "pmgt-pmbs-mservice"));
            }
            if (info == null) {
                // The entity name is read from "targetentity", falling back to "targetbilltype".
                String targetEntity = (String)(dataMap.get("targetentity") != null ? dataMap.get("targetentity") : dataMap.get("targetbilltype"));
                info = BusinessDataServiceHelper.loadSingle(targetPk, targetEntity);
            }
            // If loadSingle returns null, info stays null and the method returns without
            // dispatching anything.
            if(info != null) {
                // The bill's fields are copied into BillInfo through the chained setters. The bill
                // needs a non-null currency reference for the id lookup.
                billInfo.setBillId(info.getLong("id")).setBillNo(info.getString("billno")).setSourceBillId(info.getLong("sourcebillid")).setSourceBillType(info.getString("sourcebilltype")).setSourceBillNumber(info.getString("sourcebillnumber")).setBizDate(info.getDate("bizdate")).setCurrencypk(info.getDynamicObject("currency").getLong("id")).setTargetBill(info);
                // The amount depends on the source bill type: "pmct_incomeapply" takes actrecamt,
                // "pmct_paymentapply" takes actpayamt, and for any other type the amount stays
                // null.
                if(billInfo.getSourceBillType().equals("pmct_incomeapply")) {
                    billInfo.setAmount(info.getBigDecimal("actrecamt"));
                } else if(billInfo.getSourceBillType().equals("pmct_paymentapply")) {
                    billInfo.setAmount(info.getBigDecimal("actpayamt"));
                }
                writeBackParam.setBill(billInfo);
                // Hands over to the overload that fetches the source bill and switches on the
                // operation.
                doExecute(writeBackParam);
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("反写上游单据失败，获取传入参数失败。", "AbstractPayBillWriteBackService_2", "pmgt-pmbs-mservice"));
        }
    }

    /**
     * 判断当前业务操作是否为退款反写操作
     *
     * @param operate
     *            业务操作编码
     */
    private boolean isRefundOp(String operate) {
        // Matching here ignores case, but getByValue below compares exactly. A code such as
        // "REFUND" therefore passes this check and then finds no constant.
        return operate.equalsIgnoreCase(BillWriteBackOperateEnum.REFUND.getValue())
                || operate.equalsIgnoreCase(BillWriteBackOperateEnum.RENOTE.getValue())
                || operate.equalsIgnoreCase(BillWriteBackOperateEnum.CANCELREFUND.getValue())
                || operate.equalsIgnoreCase(BillWriteBackOperateEnum.CANCELRENOTE.getValue())
                || operate.equalsIgnoreCase(BillWriteBackOperateEnum.REFUNDVALIDATE.getValue())
                || operate.equalsIgnoreCase(BillWriteBackOperateEnum.RENOTEVALIDATE.getValue())
                || operate.equalsIgnoreCase(BillWriteBackOperateEnum.CANCELREFUNDVALIDATE.getValue())
                || operate.equalsIgnoreCase(BillWriteBackOperateEnum.CANCELRENOTEVALIDATE.getValue());
    }

    /**
     * 退款业务操作反写
     */
    private void doReFundOpEvents(HashMap<String, Object> params) {
        logger.info("refund paybillwriteback start,params:{}", SerializationUtils.toJsonString(params));
        // The map makes a round trip through JSON with fastjson, so its keys fill the matching
        // properties of RefundRenoteOrCancelParam.
        String jsonStr = JSON.toJSONString(params);
        RefundRenoteOrCancelParam param = JSON.parseObject(jsonStr, RefundRenoteOrCancelParam.class);
        // The code is read from "operate" only; unlike the bill path, there is no "operation"
        // fallback.
        String operate = (String)params.get("operate");
        // Codes outside the eight refund, renote and cancel codes, including bill operations such
        // as "pay", are ignored on this path.
        if(isRefundOp(operate)) {
            BillWriteBackOperateEnum operateEnum = BillWriteBackOperateEnum.getByValue(operate);
            // Reached when the code matched only by ignoring case; the request is then dropped
            // without error.
            if (operateEnum == null) {
                return;
            }
            switch (operateEnum) {
                case REFUND:
                    doRefundExecute(param);
                    break;
                case RENOTE:
                    doRenoteExecute(param);
                    break;
                case CANCELREFUND:
                    doCancelRefundExecute(param);
                    break;
                case CANCELRENOTE:
                    doCancelRenoteExecute(param);
                    break;
                // Refund and renote validation share one hook, and so do their cancel validations
                // below.
                case REFUNDVALIDATE:
                case RENOTEVALIDATE:
                    doRefundAndReNoteValidateExecute(param);
                    break;
                case CANCELREFUNDVALIDATE:
                case CANCELRENOTEVALIDATE:
                    doCancelRefundAndReNoteValidateExecute(param);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 实际业务处理方法
     * @param param
     */
    protected void doExecute(BillWriteBackParam param) {
        // The source bill is fetched before the operation is looked up, so getSourceBill runs even
        // for codes that end in doOtherExecute.
        DynamicObject sourceBill = getSourceBill(param.getBill());
        BillWriteBackOperateEnum operateEnum = BillWriteBackOperateEnum.getByValue(param.getOperate());
        // Unknown codes, and codes that differ in case from a known value, go to doOtherExecute
        // rather than being rejected.
        if(operateEnum == null) {
            doOtherExecute(param, sourceBill);
        } else {
            switch (operateEnum) {
                case SAVE:
                    doSaveExecute(param, sourceBill);
                    break;
                case SUBMIT:
                    doSubmitExecute(param, sourceBill);
                    break;
                case UNSUBMIT:
                    doUnSubmitExecute(param, sourceBill);
                    break;
                case AUDIT:
                    doAuditExecute(param, sourceBill);
                    break;
                case UNAUDIT:
                    doUnAuditExecute(param, sourceBill);
                    break;
                case PAY:
                    doPayExecute(param, sourceBill);
                    break;
                case CANCELPAY:
                    doCancelPayExecute(param, sourceBill);
                    break;
                case CHARGEBACK:
                    doChargebackExecute(param, sourceBill);
                    break;
                case DELETE:
                    doDeleteExecute(param, sourceBill);
                    break;
                case RECEIVE:
                    doReceiveExecute(param, sourceBill);
                    break;
                case CANCELRECEIVE:
                    doCancelReceiveExecute(param, sourceBill);
                    break;
                // Save and submit validation share doSaveAndSubmitValidateExecute.
                case SAVEVALIDATE:
                case SUBMITVALIDATE:
                    doSaveAndSubmitValidateExecute(param, sourceBill);
                    break;
                case PAYVALIDATE:
                    doPayValidateExecute(param, sourceBill);
                    break;
                case CANCELPAYVALIDATE:
                    doCancelPayValidateExecute(param, sourceBill);
                    break;
                case RECEIVEVALIDATE:
                    doReceiveValidateExecute(param, sourceBill);
                    break;
                case CANCELRECEIVEVALIDATE:
                    doCancelReceiveValidateExecute(param, sourceBill);
                    break;
                // Reached only by constants this switch does not list, which are the eight
                // refund-path codes, for example "refund" arriving in a list.
                default:
                    doOtherExecute(param, sourceBill);
                    break;
            }
        }
    }

    /**
     * Default no-op hooks. Subclasses override only the operations they handle, and any hook left
     * as it is makes its operation a no-op.
     */
    protected void doSaveExecute(BillWriteBackParam param, DynamicObject sourceBill) {}

    protected void doSubmitExecute(BillWriteBackParam param, DynamicObject sourceBill) {}

    protected void doUnSubmitExecute(BillWriteBackParam param, DynamicObject sourceBill) {}

    protected void doAuditExecute(BillWriteBackParam param, DynamicObject sourceBill) {}

    protected void doUnAuditExecute(BillWriteBackParam param, DynamicObject sourceBill) {}

    protected void doPayExecute(BillWriteBackParam param, DynamicObject sourceBill) {}

    protected void doChargebackExecute(BillWriteBackParam param, DynamicObject sourceBill) {}

    protected void doCancelPayExecute(BillWriteBackParam param, DynamicObject sourceBill) {}

    /**
     * Refund-path hooks take the converted refund parameter and receive no source bill.
     */
    protected void doRefundExecute(RefundRenoteOrCancelParam param) {}

    protected void doRenoteExecute(RefundRenoteOrCancelParam param) {}

    protected void doCancelRefundExecute(RefundRenoteOrCancelParam param) {}

    protected void doCancelRenoteExecute(RefundRenoteOrCancelParam param) {}

    protected void doDeleteExecute(BillWriteBackParam param, DynamicObject sourceBill) {}

    protected void doOtherExecute(BillWriteBackParam param, DynamicObject sourceBill) {}

    protected void doSaveValidateExecute(BillWriteBackParam param, DynamicObject sourceBill) {}

    protected void doSubmitValidateExecute(BillWriteBackParam param, DynamicObject sourceBill) {}

    protected void doAuditValidateExecute(BillWriteBackParam param, DynamicObject sourceBill) {}

    protected void doSaveAndSubmitValidateExecute(BillWriteBackParam param, DynamicObject sourceBill) {}

    protected void doPayValidateExecute(BillWriteBackParam param, DynamicObject sourceBill) {}

    protected void doCancelPayValidateExecute(BillWriteBackParam param, DynamicObject sourceBill) {}

    protected void doRefundAndReNoteValidateExecute(RefundRenoteOrCancelParam param) {}

    protected void doCancelRefundAndReNoteValidateExecute(RefundRenoteOrCancelParam param) {}

    protected void doReceiveExecute(BillWriteBackParam param, DynamicObject sourceBill) {}

    protected void doCancelReceiveExecute(BillWriteBackParam param, DynamicObject sourceBill) {}

    protected void doReceiveValidateExecute(BillWriteBackParam param, DynamicObject sourceBill) {}

    protected void doCancelReceiveValidateExecute(BillWriteBackParam param, DynamicObject sourceBill) {}

    /**
     * 条目台账处理
     */
    protected abstract void collectItemBook(DynamicObject bill);

    /**
     * The subclass supplies the upstream bill for the BillInfo built by doExecute. Its result is
     * passed unchanged to every bill-path hook, including when it is null.
     */
    protected abstract DynamicObject getSourceBill(BillWriteBackParam.BillInfo billInfo);

    protected abstract Long getSourceBillCurrencyId(DynamicObject sourceBill);

    /**
     * Reads the "billno" field, so sourceBill must not be null.
     */
    protected String getSourceBillNo(DynamicObject sourceBill) {
        return sourceBill.getString("billno");
    }

    /**
     * Saves one bill in a new transaction that commits when the handle closes, separate from the
     * caller's transaction. No item book is collected here.
     */
    protected void DBTxBizUpdate(DynamicObject sourceBill) {
        try(final TXHandle handle = TX.requiresNew()) {
            SaveServiceHelper.update(sourceBill);
        }
    }

    protected void DBTxBizAndContractUpdate(DynamicObject sourceBill, DynamicObject contract) {
        try(final TXHandle handle = TX.requiresNew()) {
            // Both bills are saved and the item book collected inside the same new transaction,
            // with the item book collected after the saves. A failure rolls all of it back.
            try {
                SaveServiceHelper.update(sourceBill);
                SaveServiceHelper.update(contract);
                collectItemBook(sourceBill);
            } catch (Exception ex) {
                // Marking rollback before rethrowing makes the handle's close undo every update in
                // this transaction, and the original exception still reaches the caller.
                handle.markRollback();
                throw ex;
            }
        }
    }

    /**
     * The arrays are saved as given, and unlike the single-bill variant, no item book is
     * collected.
     */
    protected void DBTxBizAndContractBatchUpdate(DynamicObject[] sourceBill, DynamicObject[] contract, DynamicObject[] payItem) {
        try(final TXHandle handle = TX.requiresNew()) {
            // All three arrays are saved in one new transaction, in the order bills, contracts,
            // items. A failure rolls all of it back.
            try {
                SaveServiceHelper.update(sourceBill);
                SaveServiceHelper.update(contract);
                SaveServiceHelper.update(payItem);
            } catch (Exception ex) {
                handle.markRollback();
                throw ex;
            }
        }
    }
}

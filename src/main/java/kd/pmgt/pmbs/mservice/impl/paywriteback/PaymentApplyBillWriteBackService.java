/*
 * Writes the amounts of payment bills (cas_paybill) and of their refunds and renotes back onto
 * pmct_paymentapply bills. It also updates the pmct_outcontract contracts those bills' entries
 * reference, and the entries' pay items. For single-bill operations, the base class calls a
 * do*Execute hook. The hook changes lock, paid and unpaid fields on the matched apply entries in
 * memory, runs amountValidate, which throws one KDBizException holding all messages, and then
 * persists through the inherited DBTx* methods. Single-bill hooks match entries by the payment
 * bill entries' e_sourcebillentryid. Refund and renote hooks handle a whole
 * RefundRenoteOrCancelParam in a batch and match by the SourceBillInfo entry pks. They then adjust
 * contracts and pay items before one batch save.
 */
package kd.pmgt.pmbs.mservice.impl.paywriteback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.mservice.impl.paywriteback.base.AbstractPayBillWriteBackService;
import kd.pmgt.pmbs.mservice.impl.paywriteback.base.BillWriteBackOperateEnum;
import kd.pmgt.pmbs.mservice.impl.paywriteback.base.BillWriteBackParam;
import kd.pmgt.pmbs.mservice.impl.paywriteback.base.RefundEntryInfo;
import kd.pmgt.pmbs.mservice.impl.paywriteback.base.RefundPayBillInfo;
import kd.pmgt.pmbs.mservice.impl.paywriteback.base.RefundRenoteOrCancelParam;
import kd.pmgt.pmbs.mservice.impl.paywriteback.base.SourceBillInfo;

/**
 * 付款申请单反写
 */
public class PaymentApplyBillWriteBackService extends AbstractPayBillWriteBackService {

    private static final Log logger = LogFactory.getLog(PaymentApplyBillWriteBackService.class);

    /**
     * Payment bills in these two status codes are left out when getOtherPayAmountByEntryId sums
     * the other payment bills' payable amounts against an apply entry.
     */
    private static final String[] UnBillstatus = {"G", "H"};

    /**
     * 保存单据
     */
    @Override
    protected void doSaveExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // The lock is rebuilt from stored amounts plus this bill's amount, so repeating the save
        // does not stack locks. Validation runs before DBTxBizUpdate, so a failed check throws
        // before anything is written.
        setApplyLockAddAmount(param, sourceBill);
        amountValidate(param, sourceBill);
        DBTxBizUpdate(sourceBill);
    }

    /**
     * 反提交单据
     */
    @Override
    protected void doUnSubmitExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // Same steps as save: the lock amount is recomputed from the other stored bills, not
        // incremented, and the check runs before the write.
        setApplyLockAddAmount(param, sourceBill);
        amountValidate(param, sourceBill);
        DBTxBizUpdate(sourceBill);
    }

    /**
     * 反审核单据
     */
    @Override
    protected void doUnAuditExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // Same steps as save. The recomputed lock includes this bill's amount again, and the
        // entry's unlock amount becomes payable minus that lock.
        setApplyLockAddAmount(param, sourceBill);
        amountValidate(param, sourceBill);
        DBTxBizUpdate(sourceBill);
    }

    /**
     * 提交单据
     */
    @Override
    protected void doSubmitExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // Same steps as save: recompute the lock, check it, then persist the apply bill alone.
        setApplyLockAddAmount(param, sourceBill);
        amountValidate(param, sourceBill);
        DBTxBizUpdate(sourceBill);
    }

    /**
     * 审核单据
     */
    @Override
    protected void doAuditExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // Delegates to the audit validation path, which recomputes and checks the lock amounts on
        // sourceBill. No DBTx update is called in this method.
        doAuditValidateExecute(param, sourceBill);
    }

    /**
     * 付款单据
     */
    @Override
    protected void doPayExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // The paid amounts change on the apply bill, and the contract totals change on the
        // returned contract. Both are written together, and the write happens only after
        // amountValidate passes.
        DynamicObject contract = setApplyPayAddAmount(param, sourceBill);
        amountValidate(param, sourceBill);
        DBTxBizAndContractUpdate(sourceBill, contract);
    }

    /**
     * 反付款单据
     */
    @Override
    protected void doCancelPayExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // Mirror of doPayExecute: the payment is taken back off the entries and the contract,
        // checked, and then both are saved together.
        DynamicObject contract = setApplyPaySubtractAmount(param, sourceBill);
        amountValidate(param, sourceBill);
        DBTxBizAndContractUpdate(sourceBill, contract);
    }

    /**
     * 删除单据
     */
    @Override
    protected void doDeleteExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // Unlike the add path, this subtracts this bill's amount from the stored lock. Running it
        // twice therefore releases the amount twice, and only the validation guards against that.
        setApplyLockSubtractAmount(param, sourceBill);
        amountValidate(param, sourceBill);
        DBTxBizUpdate(sourceBill);
    }

    /**
     * 打回操作
     */
    @Override
    protected void doChargebackExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // Same as delete: release this bill's amount from the lock, check the result, and save the
        // apply bill.
        setApplyLockSubtractAmount(param, sourceBill);
        amountValidate(param, sourceBill);
        DBTxBizUpdate(sourceBill);
    }

    /**
     * 退款操作(需要批量修改)
     *
     * @param param 退款或改签请求对象
     */
    @Override
    protected void doRefundExecute(RefundRenoteOrCancelParam param) {
        // The order matters. Entries are written back and validated first. Contracts are then
        // reduced (isAdd false) by the same refund amounts, and pay items are recomputed from the
        // updated entries. All three sets are saved in one batch call.
        List<DynamicObject> sourceBillList = refundToApplyBill(param);
        List<DynamicObject> contract = batchUpdateContractEntity(param, sourceBillList, false);
        Set<DynamicObject> payItem = collectItemBook(sourceBillList);
        DBTxBizAndContractBatchUpdate(sourceBillList.toArray(new DynamicObject[0]),
                contract.toArray(new DynamicObject[0]), payItem.toArray(new DynamicObject[0]));
    }

    /**
     * 反退款操作(需要批量修改)
     *
     * @param param 退款或改签请求对象
     */
    @Override
    protected void doCancelRefundExecute(RefundRenoteOrCancelParam param) {
        // Reverses a refund: the entries get the paid amount back first, then contract totals are
        // increased (isAdd true), then pay items are recomputed. Everything is saved in one batch.
        List<DynamicObject> sourceBillList = cancelRefundToApplyBill(param);
        List<DynamicObject> contract = batchUpdateContractEntity(param, sourceBillList, true);
        Set<DynamicObject> payItem = collectItemBook(sourceBillList);
        DBTxBizAndContractBatchUpdate(sourceBillList.toArray(new DynamicObject[0]),
                contract.toArray(new DynamicObject[0]), payItem.toArray(new DynamicObject[0]));
    }

    /**
     * 改签操作(需要批量修改)
     *
     * @param param 退款或改签请求对象
     */
    @Override
    protected void doRenoteExecute(RefundRenoteOrCancelParam param) {
        // A renote is written back exactly like a refund: the paid amount is reduced on the
        // entries and the contract, and the changes are saved in one batch.
        List<DynamicObject> sourceBillList = refundToApplyBill(param);
        List<DynamicObject> contract = batchUpdateContractEntity(param, sourceBillList, false);
        Set<DynamicObject> payItem = collectItemBook(sourceBillList);
        DBTxBizAndContractBatchUpdate(sourceBillList.toArray(new DynamicObject[0]),
                contract.toArray(new DynamicObject[0]), payItem.toArray(new DynamicObject[0]));
    }

    /**
     * 反改签操作(需要批量修改)
     *
     * @param param 退款或改签请求对象
     */
    @Override
    protected void doCancelRenoteExecute(RefundRenoteOrCancelParam param) {
        // A cancelled renote is written back exactly like a cancelled refund.
        List<DynamicObject> sourceBillList = cancelRefundToApplyBill(param);
        List<DynamicObject> contract = batchUpdateContractEntity(param, sourceBillList, true);
        Set<DynamicObject> payItem = collectItemBook(sourceBillList);
        DBTxBizAndContractBatchUpdate(sourceBillList.toArray(new DynamicObject[0]),
                contract.toArray(new DynamicObject[0]), payItem.toArray(new DynamicObject[0]));
    }

    /**
     * Shared by the refund and renote execute and validate paths. The amounts are applied to the
     * loaded bills first and then checked, so the returned objects already carry the new values
     * when validation passes.
     */
    protected List<DynamicObject> refundToApplyBill(RefundRenoteOrCancelParam param) {
        List<DynamicObject> sourceBillList = setRefundAmountToSourceBill(param, true);
        reFundAndReNoteAmountValidate(param, sourceBillList);
        return sourceBillList;
    }

    /**
     * Counterpart of refundToApplyBill: it adds the refund back to each entry, then runs the check
     * for the restored state.
     */
    protected List<DynamicObject> cancelRefundToApplyBill(RefundRenoteOrCancelParam param) {
        List<DynamicObject> sourceBillList = setRefundAmountToSourceBill(param, false);
        cancelReFundAndReNoteAmountValidate(param, sourceBillList);
        return sourceBillList;
    }

    /**
     * 保存并提交
     */
    @Override
    protected void doSaveAndSubmitValidateExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // Validation only: the lock is recomputed on the in-memory bill and checked, and nothing
        // is saved here.
        setApplyLockAddAmount(param, sourceBill);
        amountValidate(param, sourceBill);
    }

    /**
     * 提交验证
     */
    @Override
    protected void doSubmitValidateExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // Checks the entry amounts as they are, without recomputing the lock first.
        amountValidate(param, sourceBill);
    }

    /**
     * 审核验证
     */
    @Override
    protected void doAuditValidateExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // Recomputes the lock on the in-memory bill and checks it. doAuditExecute reuses this
        // method as its whole body.
        setApplyLockAddAmount(param, sourceBill);
        amountValidate(param, sourceBill);
    }

    /**
     * 付款验证
     */
    @Override
    protected void doPayValidateExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // Runs the pay write-back on the loaded bill to see whether it would pass. The updated
        // contract that comes back is not kept.
        setApplyPayAddAmount(param, sourceBill);
        amountValidate(param, sourceBill);
    }

    /**
     * 反付款验证
     */
    @Override
    protected void doCancelPayValidateExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        setApplyPaySubtractAmount(param, sourceBill);
        amountValidate(param, sourceBill);
    }

    @Override
    protected void doRefundAndReNoteValidateExecute(RefundRenoteOrCancelParam param) {
        // Validation-only refund or renote: the loaded bills are changed and checked in memory,
        // and nothing is persisted.
        refundToApplyBill(param);
    }

    @Override
    protected void doCancelRefundAndReNoteValidateExecute(RefundRenoteOrCancelParam param) {
        // Validation-only cancellation: the refund is added back to the loaded bills in memory and
        // checked.
        cancelRefundToApplyBill(param);
    }

    /**
     * 锁定金额
     */
    protected void setApplyLockAddAmount(BillWriteBackParam param, DynamicObject sourceBill) {
        //源单id为付款申请单的单据（付款申请单可能是多次申请）
        BillWriteBackParam.BillInfo payBill = param.getBill();
        //下游单据的明细
        DynamicObjectCollection targetBillEntry = payBill.getTargetBill().getDynamicObjectCollection("entry");
        // This is the payment bill's total amount. It is used as is for every matched apply entry,
        // not split per entry.
        BigDecimal payAmount = payBill.getAmount();
        //以源单分录id对应下游明细的应付金额
        Map<Long, BigDecimal> map = targetBillEntry.stream().collect(Collectors.toMap(obj ->
                obj.getLong("e_sourcebillentryid"), obj -> obj.getBigDecimal("e_payableamt")));
        DynamicObjectCollection sourceEntities = sourceBill.getDynamicObjectCollection("entryentity");
        for (DynamicObject sourceEntity : sourceEntities) {
            long entryId = sourceEntity.getLong("id");
            // Apply entries not referenced by this payment bill keep their lock values.
            if (map.containsKey(entryId)) {
                //应付含税金额
                BigDecimal thisPayAbleAmount = sourceEntity.getBigDecimal("thispayableamount");
                //获取除了该付款单外，已完成申请或申请中的同一个付款申请单的含税应付金额
                BigDecimal otherPayAmount = getOtherPayAmountByEntryId(entryId, payBill.getBillId(),sourceBill.getPkValue());
                // Example: payable 1000, other bills 300, this bill 200 gives a lock of 500 and an
                // unlock of 500. The result does not depend on the previous lock value.
                BigDecimal lockAmount = otherPayAmount.add(payAmount);
                sourceEntity.set("entrylockamount", lockAmount);
                sourceEntity.set("entryunlockamount", thisPayAbleAmount.subtract(lockAmount));
            }
        }
    }

    /**
     * 根据上游付款申请单的id获取除了该付款单外，已完成申请或申请中的同一个付款申请单的应付含税金额的合计
     * @param entryId 上游付款申请单的entryId
     * @param targetId 付款单的pk
     */
    protected BigDecimal getOtherPayAmountByEntryId(long entryId, long targetId,Object sourcePkValue) {
        // 1.查询付款单的含税应付金额
        QFilter qFilter = new QFilter("entry.e_sourcebillentryid", "=", entryId);
        // 排除自身再获取同一个付款申请单的合计
        qFilter.and(new QFilter("id", "!=", targetId));
        // Together with the two filters above, this sums the entry amounts of every other payment
        // bill that points at the same apply entry, leaving out the excluded statuses.
        qFilter.and(new QFilter("billstatus", "not in", UnBillstatus));
        // Each row carries one entry's e_payableamt, and the rows are summed below. No rows gives
        // zero.
        DynamicObjectCollection casBills = QueryServiceHelper.query("cas_paybill", "id,entry.e_payableamt", new QFilter[]{qFilter});
        BigDecimal casAmount = casBills.stream().map(dyn -> dyn.getBigDecimal("entry.e_payableamt"))
                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

        // 2.查询付款登记单此付款申请的本次甲付含税金额
        // 2.1 通过下游追溯根据付款申请单找到付款登记单
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("pmct_paymentapply", new Long[]{(Long) sourcePkValue});
        // 2.2 取出付款登记单的pk
        HashSet<Long> targetPks = targetBills.getOrDefault("pmct_paymentregister", new HashSet<>());
        // Payment registers found through the BOTP link trace add their own amounts. The cast
        // above requires the source bill pk to be a Long.
        BigDecimal paymentAmount = BigDecimal.ZERO;
        // With no linked payment register, only the payment bill sum is returned.
        if (!targetPks.isEmpty()) {
            // 2.3 查询付款登记单的本次甲付含税金额
            DynamicObject[] paymentBills = BusinessDataServiceHelper.load("pmct_paymentregister",
                    "id,entryentity,entryentity.thispaymentoftaxamount,entryentity.payapplyno",
                    new QFilter[]{new QFilter("id", "in", targetPks.toArray())});
            for (DynamicObject paymentBill : paymentBills) {
                DynamicObjectCollection entries = paymentBill.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entries) {
                    DynamicObject applyEntry = entry.getDynamicObject("payapplyno");
                    // Only register entries whose payapplyno points at this exact apply entry
                    // count. The pk is compared with the boxed Long entryId.
                    if (applyEntry != null && applyEntry.getPkValue().equals(entryId)) {
                        // 累计同一个付款申请的本次甲付含税金额
                        paymentAmount = paymentAmount.add(entry.getBigDecimal("thispaymentoftaxamount"));
                    }
                }
            }
        }
        // Example: other payment bills 300 plus registers 150 gives 450. The caller adds the
        // current bill's amount on top.
        return casAmount.add(paymentAmount);
    }


    /**
     * 取消锁定
     */
    protected void setApplyLockSubtractAmount(BillWriteBackParam param, DynamicObject sourceBill) {
        // Incremental release, the inverse of the lock add, but applied to the stored lock instead
        // of being recomputed.
        BillWriteBackParam.BillInfo payBill = param.getBill();
        DynamicObjectCollection targetBillEntry = payBill.getTargetBill().getDynamicObjectCollection("entry");
        BigDecimal payAmount = payBill.getAmount();
        Map<Long, BigDecimal> map = targetBillEntry.stream().collect(Collectors.toMap(obj ->
                obj.getLong("e_sourcebillentryid"), obj -> obj.getBigDecimal("e_payableamt")));
        DynamicObjectCollection sourceEntities = sourceBill.getDynamicObjectCollection("entryentity");
        for (DynamicObject sourceEntity : sourceEntities) {
            if (map.containsKey(sourceEntity.getLong("id"))) {
                BigDecimal lockAmount = sourceEntity.getBigDecimal("entrylockamount");
                BigDecimal unlockAmount = sourceEntity.getBigDecimal("entryunlockamount");
                // Example: lock 500 and unlock 500 with a bill of 200 become lock 300 and unlock
                // 700.
                sourceEntity.set("entrylockamount", lockAmount.subtract(payAmount));
                sourceEntity.set("entryunlockamount", unlockAmount.add(payAmount));
            }
        }
    }

    /**
     * 已付款金额增加
     */
    protected DynamicObject setApplyPayAddAmount(BillWriteBackParam param, DynamicObject sourceBill) {
        BillWriteBackParam.BillInfo payBill = param.getBill();
        DynamicObjectCollection targetBillEntry = payBill.getTargetBill().getDynamicObjectCollection("entry");
        // Stays null if no entry matches. It is then handed to DBTxBizAndContractUpdate as is.
        DynamicObject contract = null;
        BigDecimal payAmount = payBill.getAmount();
        // Again only the key set is used, so duplicate source entry ids or null amounts make toMap
        // throw.
        Map<Long, BigDecimal> map = targetBillEntry.stream().collect(Collectors.toMap(obj ->
                obj.getLong("e_sourcebillentryid"), obj -> obj.getBigDecimal("e_payableamt")));
        DynamicObjectCollection sourceEntities = sourceBill.getDynamicObjectCollection("entryentity");
        // The header total sums every entry, matched or not, so unmatched entries contribute their
        // stored paid amounts.
        BigDecimal allPayAmount = BigDecimal.ZERO;
        for (DynamicObject sourceEntity : sourceEntities) {
            if (map.containsKey(sourceEntity.getLong("id"))) {
                BigDecimal unPayAmount = sourceEntity.getBigDecimal("entryunpayamount");
                BigDecimal hasPayAmount = sourceEntity.getBigDecimal("entrypaidamount");
                // Unpaid can drop below zero here. amountValidate reports that afterwards through
                // payAmountValidate.
                sourceEntity.set("entryunpayamount", unPayAmount.subtract(payAmount));
                hasPayAmount = hasPayAmount.add(payAmount);
                sourceEntity.set("entrypaidamount", hasPayAmount);
                BigDecimal contractTaxRate = sourceEntity.getBigDecimal("conttaxrate");
                DynamicObject contCurrency = sourceEntity.getDynamicObject("contcurrency");
                // Tax-exclusive paid = paid / (1 + rate/100), scaled to the currency's amount
                // accuracy, rounded half up. E.g. paid 1130 at rate 13 gives
                // 1000.00. rate/100 always has a terminating decimal, so the unscaled divide
                // cannot throw.
                sourceEntity.set("entrypaidexcltaxamount", hasPayAmount.divide(BigDecimal.ONE.add(contractTaxRate.divide(BigDecimal.valueOf(100))), CurrencyHelper.getAmountAccuracy(contCurrency), BigDecimal.ROUND_HALF_UP));
                //处理付清标识
                BigDecimal payAbleAmount = sourceEntity.getBigDecimal("thispayableamount");
                // The payoff flag is only ever set to true on this path. An entry that was already
                // paid off keeps its flag.
                if (payAbleAmount.compareTo(hasPayAmount) <= 0) {
                    sourceEntity.set("payoff", true);
                }
                // Each matched entry applies payAmount to its contract; entries on the same
                // contract add up on one object. Only the contract of the last matched entry is
                // returned, and null is returned when no entry matched.
                contract = updateContractEntity(sourceEntity, true, payAmount, contract);
            }
            ////处理源头单据头已付金额
            allPayAmount = allPayAmount.add(sourceEntity.getBigDecimal("entrypaidamount"));
        }
        // Header paid total is the sum of the entries' paid amounts after this payment.
        sourceBill.set("allpaidamount", allPayAmount);
        // 查询是否全付清
        boolean isBillPayOff = sourceEntities.stream().allMatch(obj -> obj.getBoolean("payoff"));
        sourceBill.set("billpayoff", isBillPayOff);
        return contract;
    }

    /**
     * Applies one entry's payment to its contract. Passing the previously returned contract lets
     * several entries on the same contract add up on one object.
     */
    protected DynamicObject updateContractEntity(DynamicObject sourceEntity,
                                                 boolean isAdd, BigDecimal payAmount, DynamicObject updatedContract) {
        DynamicObject contract = sourceEntity.getDynamicObject("entrycontract");
        // Every matched entry must reference a contract. Otherwise the whole write-back is
        // aborted.
        if (contract == null) {
            throw new KDBizException(ResManager.loadKDString("合同为空，反写数据异常，请检查反写的付款申请单分录的合同数据。",
                    "PaymentApplyBillWriteBackService_2",
                    "pmgt-pmbs-mservice"));
        }
        // The contract already updated for an earlier entry is updated again; any other is
        // reloaded by pk, so the entry's referenced object supplies only the pk, and the totals
        // start from the stored values.
        contract = updatedContract != null && updatedContract.getPkValue().equals(contract.getPkValue())
                ? updatedContract : BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        DynamicObject contCurrency = sourceEntity.getDynamicObject("contcurrency");
        BigDecimal contractTaxRate = sourceEntity.getBigDecimal("conttaxrate");
        // Example: 565 at a 13 rate gives 565 / 1.13 = 500.00 at two-decimal currency accuracy.
        // The rate is the entry's conttaxrate, not a rate on the contract.
        BigDecimal payNoTaxAmount = payAmount.divide(BigDecimal.ONE.add(contractTaxRate
                .divide(BigDecimal.valueOf(100))), CurrencyHelper.getAmountAccuracy(contCurrency), BigDecimal.ROUND_HALF_UP);
        // isAdd is true for a payment and false for a cancelled payment. Both the tax-inclusive
        // and tax-exclusive totals move by the same payment.
        if (isAdd) {
            contract.set("totalrealoftaxamount", contract.getBigDecimal("totalrealoftaxamount").add(payAmount));
            contract.set("totalrealamount", contract.getBigDecimal("totalrealamount").add(payNoTaxAmount));
        } else {
            contract.set("totalrealoftaxamount", contract.getBigDecimal("totalrealoftaxamount").subtract(payAmount));
            contract.set("totalrealamount", contract.getBigDecimal("totalrealamount").subtract(payNoTaxAmount));
        }
        return contract;
    }

    /**
     * Reverses setApplyPayAddAmount for the same payment bill. It takes the amount off paid, puts
     * it back on unpaid, and reduces the contract.
     */
    protected DynamicObject setApplyPaySubtractAmount(BillWriteBackParam param, DynamicObject sourceBill) {
        BillWriteBackParam.BillInfo payBill = param.getBill();
        DynamicObjectCollection targetBillEntry = payBill.getTargetBill().getDynamicObjectCollection("entry");
        BigDecimal payAmount = payBill.getAmount();
        DynamicObject contract = null;
        // A set, so repeated source entry ids among the payment bill entries are tolerated here,
        // unlike in the toMap-based methods.
        Set<Long> sourceEntryIds = targetBillEntry.stream().map(obj -> obj.getLong("e_sourcebillentryid"))
                .collect(Collectors.toSet());
        DynamicObjectCollection sourceEntities = sourceBill.getDynamicObjectCollection("entryentity");
        BigDecimal allPayAmount = BigDecimal.ZERO;
        for (DynamicObject sourceEntity : sourceEntities) {
            if (sourceEntryIds.contains(sourceEntity.getLong("id"))) {
                BigDecimal unPayAmount = sourceEntity.getBigDecimal("entryunpayamount");
                BigDecimal hasPayAmount = sourceEntity.getBigDecimal("entrypaidamount");
                sourceEntity.set("entryunpayamount", unPayAmount.add(payAmount));
                hasPayAmount = hasPayAmount.subtract(payAmount);
                sourceEntity.set("entrypaidamount", hasPayAmount);
                // The tax-exclusive paid amount is recomputed from the new cumulative paid amount.
                // It is forced to zero once the paid amount is zero or negative.
                if (hasPayAmount.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal contractTaxRate = sourceEntity.getBigDecimal("conttaxrate");
                    DynamicObject contCurrency = sourceEntity.getDynamicObject("contcurrency");
                    sourceEntity.set("entrypaidexcltaxamount", hasPayAmount.divide(BigDecimal.ONE.add(contractTaxRate.divide(BigDecimal.valueOf(100))), CurrencyHelper.getAmountAccuracy(contCurrency), BigDecimal.ROUND_HALF_UP));
                } else {
                    sourceEntity.set("entrypaidexcltaxamount", BigDecimal.ZERO);
                }
                //处理付清标识
                BigDecimal payAbleAmount = sourceEntity.getBigDecimal("thispayableamount");
                // Example: payable 1000 and paid 1000, minus 400, leaves 600, so both the entry
                // and the header lose their paid-off flag. The flags are never set to true on this
                // path.
                if (payAbleAmount.compareTo(hasPayAmount) > 0) {
                    sourceEntity.set("payoff", false);
                    sourceBill.set("billpayoff", false);
                }
                // The contract totals are reduced (isAdd false) by the full payment amount per
                // matched entry.
                contract = updateContractEntity(sourceEntity, false, payAmount, contract);
            }
            ////处理源头单据头已付金额
            allPayAmount = allPayAmount.add(sourceEntity.getBigDecimal("entrypaidamount"));
        }
        sourceBill.set("allpaidamount", allPayAmount);
        return contract;
    }

    /**
     * 金额的验证
     *
     * @param param      传过来的参数
     * @param sourceBill 源单对象
     */
    protected void amountValidate(BillWriteBackParam param, DynamicObject sourceBill) {
        // Checks only the apply entries referenced by the payment bill, using the values the
        // preceding write-back set.
        BillWriteBackParam.BillInfo payBill = param.getBill();
        DynamicObjectCollection targetBillEntry = payBill.getTargetBill().getDynamicObjectCollection("entry");
        Map<Long, BigDecimal> map = targetBillEntry.stream().collect(Collectors.toMap(obj ->
                obj.getLong("e_sourcebillentryid"), obj -> obj.getBigDecimal("e_payableamt")));
        DynamicObjectCollection sourceEntities = sourceBill.getDynamicObjectCollection("entryentity");
        StringBuilder stringBuilder = new StringBuilder();
        boolean isError = false;
        // The operate key picks the rule set. It must not be null, and any key not listed below
        // adds no check.
        String opKey = param.getOperate();
        for (DynamicObject sourceEntity : sourceEntities) {
            if (map.containsKey(sourceEntity.getLong("id"))) {
                BigDecimal hasPayAmount = sourceEntity.getBigDecimal("entrypaidamount");
                BigDecimal unPayAmount = sourceEntity.getBigDecimal("entryunpayamount");
                BigDecimal payAbleAmount = sourceEntity.getBigDecimal("thispayableamount");
                BigDecimal lockAmount = sourceEntity.getBigDecimal("entrylockamount");
                BigDecimal unlockAmount = sourceEntity.getBigDecimal("entryunlockamount");
                //根据相应的操作走自定义的逻辑校验
                if (opKey.equals("save") || opKey.equals("unaudit") || opKey.equals("unsubmit") || opKey.equals("submit")) {
                    // The per-entry check runs before the OR, so every entry is checked and its
                    // message appended even after an earlier error.
                    isError = saveAmountValidate(hasPayAmount, unPayAmount, payAbleAmount, lockAmount, unlockAmount, stringBuilder) || isError;
                } else if (opKey.equals(BillWriteBackOperateEnum.PAY.getValue())) {
                    isError = payAmountValidate(hasPayAmount, unPayAmount, payAbleAmount, lockAmount, unlockAmount, stringBuilder) || isError;
                } else if (opKey.equals(BillWriteBackOperateEnum.CANCELPAY.getValue())) {
                    isError = cancelPayAmountValidate(hasPayAmount, unPayAmount, payAbleAmount, lockAmount, unlockAmount, stringBuilder) || isError;
                } else if (opKey.equals(BillWriteBackOperateEnum.DELETE.getValue()) || opKey.equals(BillWriteBackOperateEnum.CHARGEBACK.getValue())) {
                    isError = delAndChargeBackAmountValidate(hasPayAmount, unPayAmount, payAbleAmount, lockAmount, unlockAmount, stringBuilder) || isError;
                }
            }
        }
        // All messages are collected and thrown as one exception. The text is the concatenated
        // messages with no separator.
        if (isError) {
            throw new KDBizException(stringBuilder.toString());
        }
    }

    /**
     * 保存、反审核、提交、反提交操作金额校验
     *
     * @param hasPayAmount  已实付含税金额
     * @param unPayAmount   未实付含税金额
     * @param needPayAmount 应付含税金额
     * @param lockAmount    已锁定含税金额
     * @param unlockAmount  未锁定含税金额
     * @param stringBuilder 返回的字符串
     */
    protected boolean saveAmountValidate(BigDecimal hasPayAmount,
                                         BigDecimal unPayAmount, BigDecimal needPayAmount,
                                         BigDecimal lockAmount, BigDecimal unlockAmount, StringBuilder stringBuilder) {
        // The rule for save, submit, unsubmit and unaudit: lock and paid amounts must stay within
        // the payable amount, on the side of zero that matches its sign.
        boolean isError = false;
        // Checks are skipped when paid already equals payable, or when unpaid is zero.
        if ((hasPayAmount.compareTo(needPayAmount) != 0) && (unPayAmount.compareTo(BigDecimal.ZERO) != 0)) {
            // Example: payable 1000, paid 0, unpaid 1000, lock 1200 and unlock -200 fail, because
            // the lock exceeds the payable amount.
            if (needPayAmount.compareTo(BigDecimal.ZERO) >= 0
                    && (lockAmount.compareTo(needPayAmount) > 0 || unlockAmount.compareTo(BigDecimal.ZERO) < 0
                    || hasPayAmount.compareTo(needPayAmount) > 0 || unPayAmount.compareTo(BigDecimal.ZERO) < 0)) {
                isError = true;
                stringBuilder.append(ResManager.loadKDString("上游付款申请单的已锁定含税金额/已实付含税金额将超出本次应付含税金额。",
                        "PaymentApplyBillWriteBackService_3",
                        "pmgt-pmbs-mservice"));
            } else if (needPayAmount.compareTo(BigDecimal.ZERO) < 0 &&
                    (lockAmount.compareTo(needPayAmount) < 0 || unlockAmount.compareTo(BigDecimal.ZERO) > 0
                            || hasPayAmount.compareTo(needPayAmount) < 0 || unPayAmount.compareTo(BigDecimal.ZERO) > 0)) {
                isError = true;
                stringBuilder.append(ResManager.loadKDString("上游付款申请单的已锁定含税金额/已实付含税金额将超出本次应付含税金额。",
                        "PaymentApplyBillWriteBackService_3",
                        "pmgt-pmbs-mservice"));
            }
        }
        return isError;
    }

    /**
     * 付款操作金额校验
     *
     * @param hasPayAmount  已实付含税金额
     * @param unPayAmount   未实付含税金额
     * @param needPayAmount 应付含税金额
     * @param lockAmount    已锁定含税金额
     * @param unlockAmount  未锁定含税金额
     * @param stringBuilder 返回的字符串
     */
    protected boolean payAmountValidate(BigDecimal hasPayAmount,
                                        BigDecimal unPayAmount, BigDecimal needPayAmount,
                                        BigDecimal lockAmount, BigDecimal unlockAmount, StringBuilder stringBuilder) {
        boolean isError = false;
        // After a payment, for non-negative payable: paid must not exceed payable, and unpaid and
        // lock must not go below zero. For negative payable, the directions are reversed.
        if (needPayAmount.compareTo(BigDecimal.ZERO) >= 0
                && (hasPayAmount.compareTo(needPayAmount) > 0
                || unPayAmount.compareTo(BigDecimal.ZERO) < 0 || lockAmount.compareTo(BigDecimal.ZERO) < 0)) {
            isError = true;
            stringBuilder.append(ResManager.loadKDString("上游付款申请单的已锁定含税金额/已实付含税金额将超出本次应付含税金额。",
                    "PaymentApplyBillWriteBackService_3",
                    "pmgt-pmbs-mservice"));
        } else if (needPayAmount.compareTo(BigDecimal.ZERO) < 0 &&
                (hasPayAmount.compareTo(needPayAmount) < 0
                        || unPayAmount.compareTo(BigDecimal.ZERO) > 0 || lockAmount.compareTo(BigDecimal.ZERO) > 0)) {
            isError = true;
            stringBuilder.append(ResManager.loadKDString("上游付款申请单的已锁定含税金额/已实付含税金额将超出本次应付含税金额。",
                    "PaymentApplyBillWriteBackService_3",
                    "pmgt-pmbs-mservice"));
        }
        return isError;
    }

    /**
     * 取消付款操作金额校验
     *
     * @param hasPayAmount  已实付含税金额
     * @param unPayAmount   未实付含税金额
     * @param needPayAmount 应付含税金额
     * @param lockAmount    已锁定含税金额
     * @param unlockAmount  未锁定含税金额
     * @param stringBuilder 返回的字符串
     */
    protected boolean cancelPayAmountValidate(BigDecimal hasPayAmount,
                                              BigDecimal unPayAmount, BigDecimal needPayAmount,
                                              BigDecimal lockAmount, BigDecimal unlockAmount, StringBuilder stringBuilder) {
        boolean isError = false;
        // After a cancelled payment, for non-negative payable: unpaid and lock must not exceed
        // payable, and paid must not drop below zero. For negative payable, the directions are
        // reversed.
        if (needPayAmount.compareTo(BigDecimal.ZERO) >= 0
                && (unPayAmount.compareTo(needPayAmount) > 0
                || hasPayAmount.compareTo(BigDecimal.ZERO) < 0 || lockAmount.compareTo(needPayAmount) > 0)) {
            isError = true;
            stringBuilder.append(ResManager.loadKDString("上游付款申请单的已锁定含税金额/已实付含税金额将超出本次应付含税金额。",
                    "PaymentApplyBillWriteBackService_3",
                    "pmgt-pmbs-mservice"));
        } else if (needPayAmount.compareTo(BigDecimal.ZERO) < 0 &&
                (unPayAmount.compareTo(needPayAmount) < 0
                        || hasPayAmount.compareTo(BigDecimal.ZERO) > 0 || lockAmount.compareTo(needPayAmount) < 0)) {
            isError = true;
            stringBuilder.append(ResManager.loadKDString("上游付款申请单的已锁定含税金额/已实付含税金额将超出本次应付含税金额。",
                    "PaymentApplyBillWriteBackService_3",
                    "pmgt-pmbs-mservice"));
        }
        return isError;
    }

    /**
     * 删除、打回操作金额校验
     *
     * @param hasPayAmount  已实付含税金额
     * @param unPayAmount   未实付含税金额
     * @param needPayAmount 应付含税金额
     * @param lockAmount    已锁定含税金额
     * @param unlockAmount  未锁定含税金额
     * @param stringBuilder 返回的字符串
     */
    protected boolean delAndChargeBackAmountValidate(BigDecimal hasPayAmount,
                                                     BigDecimal unPayAmount, BigDecimal needPayAmount, BigDecimal lockAmount,
                                                     BigDecimal unlockAmount, StringBuilder stringBuilder) {
        boolean isError = false;
        // After delete or chargeback, for non-negative payable: the lock must stay at or above
        // zero, and unlock must not exceed payable. Negative payable checks paid and unpaid
        // instead.
        if (needPayAmount.compareTo(BigDecimal.ZERO) >= 0
                && (lockAmount.compareTo(BigDecimal.ZERO) < 0 || unlockAmount.compareTo(needPayAmount) > 0)) {
            isError = true;
            stringBuilder.append(ResManager.loadKDString("上游付款申请单的已锁定含税金额/已实付含税金额将超出本次应付含税金额。",
                    "PaymentApplyBillWriteBackService_3",
                    "pmgt-pmbs-mservice"));
        } else if (needPayAmount.compareTo(BigDecimal.ZERO) < 0
                && (hasPayAmount.compareTo(BigDecimal.ZERO) > 0 || unPayAmount.compareTo(needPayAmount) < 0)) {
            isError = true;
            stringBuilder.append(ResManager.loadKDString("上游付款申请单的已锁定含税金额/已实付含税金额将超出本次应付含税金额。",
                    "PaymentApplyBillWriteBackService_3",
                    "pmgt-pmbs-mservice"));
        }
        return isError;
    }

    /**
     * 退款，改签金额校验
     *
     * @param param           退款请求参数
     * @param sourceBillList  付款申请单
     */
    protected void reFundAndReNoteAmountValidate(RefundRenoteOrCancelParam param, List<DynamicObject> sourceBillList) {
        // Each refund pay bill info is checked separately, with its own map from apply entry id to
        // refund amount.
        List<RefundPayBillInfo> refundPayBillInfoList = param.getRefundPayInfos();
        for (RefundPayBillInfo refundPayBillInfo : refundPayBillInfoList) {
            List<RefundEntryInfo> refundEntryInfoList = refundPayBillInfo.getEntryInfos();
            Map<Object, BigDecimal> refundAmountMap = new HashMap<>(10);
            for (RefundEntryInfo refundEntryInfo : refundEntryInfoList) {
                List<SourceBillInfo> sourceBillInfos = refundEntryInfo.getSourceInfos();
                long sourceEntryId = 0L;
                for (SourceBillInfo sourceBillInfo : sourceBillInfos) {
                    if ("pmct_paymentapply".equals(sourceBillInfo.getSourceEntity())) {
                        // Takes the first entry pk of the last pmct_paymentapply source info.
                        // findFirst().get() throws when that source has no entry pks, and the id
                        // stays 0 when no such source exists.
                        sourceEntryId = sourceBillInfo.getSourceEntryPks().stream().findFirst().get();
                    }
                }
                // Keyed by the boxed Long entry id, so a later refund entry on the same apply
                // entry replaces the earlier amount.
                refundAmountMap.put(sourceEntryId, refundEntryInfo.getRefundAmt());
            }
            for (DynamicObject source : sourceBillList) {
                DynamicObjectCollection sourceEntities = source.getDynamicObjectCollection("entryentity");
                for (DynamicObject sourceEntity : sourceEntities) {
                    // containsKey matches only when the entry pk value is a Long equal to the
                    // stored key.
                    if (refundAmountMap.containsKey(sourceEntity.getPkValue())) {
                        BigDecimal hasPayAmount = sourceEntity.getBigDecimal("entrypaidamount");
                        BigDecimal unPayAmount = sourceEntity.getBigDecimal("entryunpayamount");
                        BigDecimal payAbleAmount = sourceEntity.getBigDecimal("thispayableamount");
                        BigDecimal unlockAmount = sourceEntity.getBigDecimal("entryunlockamount");
                        // Unlike amountValidate, this throws at the first failing entry. For
                        // non-negative payable, unlock and unpaid must not exceed payable, and
                        // paid must not go below zero.
                        if (payAbleAmount.compareTo(BigDecimal.ZERO) >= 0
                                && (unlockAmount.compareTo(payAbleAmount) > 0 || hasPayAmount.compareTo(BigDecimal.ZERO) < 0
                                || unPayAmount.compareTo(payAbleAmount) > 0)) {
                            throw new KDBizException(ResManager.loadKDString("上游付款申请单的已锁定含税金额/已实付含税金额将超出本次应付含税金额。",
                                    "PaymentApplyBillWriteBackService_3",
                                    "pmgt-pmbs-mservice"));
                        } else if (payAbleAmount.compareTo(BigDecimal.ZERO) < 0
                                && (unlockAmount.compareTo(payAbleAmount) < 0 || hasPayAmount.compareTo(BigDecimal.ZERO) > 0
                                || unPayAmount.compareTo(payAbleAmount) < 0)) {
                            throw new KDBizException(ResManager.loadKDString("上游付款申请单的已锁定含税金额/已实付含税金额将超出本次应付含税金额。",
                                    "PaymentApplyBillWriteBackService_3",
                                    "pmgt-pmbs-mservice"));
                        }
                    }
                }
            }
        }
    }

    /**
     * 反退款，反改签金额校验
     *
     * @param param           退款请求参数
     * @param sourceBillList  付款申请单
     */
    protected void cancelReFundAndReNoteAmountValidate(RefundRenoteOrCancelParam param, List<DynamicObject> sourceBillList) {
        // Builds the same per-info map as the refund check, then applies the restored-state rules
        // described below.
        List<RefundPayBillInfo> refundPayBillInfoList = param.getRefundPayInfos();
        for (RefundPayBillInfo refundPayBillInfo : refundPayBillInfoList) {
            List<RefundEntryInfo> refundEntryInfoList = refundPayBillInfo.getEntryInfos();
            Map<Object, BigDecimal> refundAmountMap = new HashMap<>(10);
            for (RefundEntryInfo refundEntryInfo : refundEntryInfoList) {
                List<SourceBillInfo> sourceBillInfos = refundEntryInfo.getSourceInfos();
                long sourceEntryId = 0L;
                for (SourceBillInfo sourceBillInfo : sourceBillInfos) {
                    if ("pmct_paymentapply".equals(sourceBillInfo.getSourceEntity())) {
                        sourceEntryId = sourceBillInfo.getSourceEntryPks().stream().findFirst().get();
                    }
                }
                refundAmountMap.put(sourceEntryId, refundEntryInfo.getRefundAmt());
            }
            for (DynamicObject source : sourceBillList) {
                DynamicObjectCollection sourceEntities = source.getDynamicObjectCollection("entryentity");
                for (DynamicObject sourceEntity : sourceEntities) {
                    if (refundAmountMap.containsKey(sourceEntity.getPkValue())) {
                        BigDecimal hasPayAmount = sourceEntity.getBigDecimal("entrypaidamount");
                        BigDecimal unPayAmount = sourceEntity.getBigDecimal("entryunpayamount");
                        BigDecimal payAbleAmount = sourceEntity.getBigDecimal("thispayableamount");
                        BigDecimal unlockAmount = sourceEntity.getBigDecimal("entryunlockamount");
                        // Checks the state after the refund is undone: unlock and unpaid must not
                        // drop below zero, and paid must not pass payable, for non-negative
                        // payable; the directions reverse for negative payable.
                        if (payAbleAmount.compareTo(BigDecimal.ZERO) >= 0
                                && (unlockAmount.compareTo(BigDecimal.ZERO) < 0 || unPayAmount.compareTo(BigDecimal.ZERO) < 0
                                || hasPayAmount.compareTo(payAbleAmount) > 0)) {
                            throw new KDBizException(ResManager.loadKDString("上游付款申请单的已锁定含税金额/已实付含税金额将超出本次应付含税金额。",
                                    "PaymentApplyBillWriteBackService_3",
                                    "pmgt-pmbs-mservice"));
                        } else if (payAbleAmount.compareTo(BigDecimal.ZERO) < 0
                                && (unlockAmount.compareTo(BigDecimal.ZERO) > 0 || unPayAmount.compareTo(BigDecimal.ZERO) > 0
                                || hasPayAmount.compareTo(payAbleAmount) < 0)) {
                            throw new KDBizException(ResManager.loadKDString("上游付款申请单的已锁定含税金额/已实付含税金额将超出本次应付含税金额。",
                                    "PaymentApplyBillWriteBackService_3",
                                    "pmgt-pmbs-mservice"));
                        }
                    }
                }
            }
        }
    }

    /**
     * 退款，改签金额反写
     *
     * @param param    退款、改签请求参数
     * @param isRefund 是否是退款操作
     */
    protected List<DynamicObject> setRefundAmountToSourceBill(RefundRenoteOrCancelParam param, boolean isRefund) {
        // The result holds one object per apply bill pk, so refund entries that touch the same
        // bill add up on one instance. Later steps and the save rely on that.
        List<RefundPayBillInfo> refundPayBillInfoList = param.getRefundPayInfos();
        Map<Object, DynamicObject> sourceBillMap = new HashMap<>(10);
        for (RefundPayBillInfo refundPayBillInfo : refundPayBillInfoList) {
            // Only refunds on cas_paybill targets are written back. Infos of other target types
            // are skipped.
            if ("cas_paybill".equals(refundPayBillInfo.getTargetBillType())) {
                // 生成反写金额
                List<RefundEntryInfo> refundEntryInfoList = refundPayBillInfo.getEntryInfos();
                // Keyed by target entry pk. Duplicate target entry pks or a null refund amount
                // make toMap throw.
                Map<Object, BigDecimal> refundAmountMap = refundEntryInfoList.stream().
                        collect(Collectors.toMap(RefundEntryInfo::getTargetEntryPk, RefundEntryInfo::getRefundAmt));
                // 根据退款参数获取源单对象
                Map<Long, DynamicObject> sourceEntityMap = getRefundSourceBillInfo(refundPayBillInfo);
                // An info whose target entries trace to no loaded apply bill is skipped entirely.
                if (sourceEntityMap.isEmpty()) {
                    continue;
                }
                for (RefundEntryInfo refundEntryInfo : refundEntryInfoList) {
                    List<SourceBillInfo> sourceBillInfos = refundEntryInfo.getSourceInfos();
                    if (sourceBillInfos == null || sourceBillInfos.size() == 0) {
                        continue;
                    }
                    Long entryPKValue = refundEntryInfo.getTargetEntryPk();
                    // Target entries without a pmct_paymentapply source, or whose bill was not
                    // found, are skipped.
                    DynamicObject sourceBill = sourceEntityMap.get(entryPKValue);
                    if (sourceBill == null) {
                        continue;
                    }
                    // 分录Id
                    long sourceEntryId = 0L;
                    for (SourceBillInfo sourceBillInfo : sourceBillInfos) {
                        if ("pmct_paymentapply".equals(sourceBillInfo.getSourceEntity())) {
                            // When several apply sources exist, the last one wins. The id stays 0
                            // without one, so no entry is matched, but the header total is still
                            // recalculated.
                            sourceEntryId = sourceBillInfo.getSourceEntryPks().stream().findFirst().get();
                        }
                    }
                    // Getting the bill from the result map means an earlier refund info's changes
                    // are kept, instead of starting again from the copy freshly loaded for this
                    // info.
                    if (sourceBillMap.containsKey(sourceBill.getPkValue())) {
                        sourceBill = sourceBillMap.get(sourceBill.getPkValue());
                    }
                    // 反写操作
                    if (isRefund) {
                        // isRefund true reduces paid; false adds the refund back.
                        sourceEntryRefund(sourceBill, refundAmountMap.get(entryPKValue), sourceEntryId);
                    } else {
                        sourceEntryCancelRefund(sourceBill, refundAmountMap.get(entryPKValue), sourceEntryId);
                    }
                    sourceBillMap.put(sourceBill.getPkValue(), sourceBill);
                }
            }
        }
        // The order of the result follows the HashMap, not the order of the request.
        return new ArrayList<>(sourceBillMap.values());
    }

    /**
     * 付款申请单退款反写
     *
     * @param sourceBill   付款申请单
     * @param refundAmount 退款含税金额
     * @param sourceEntryId 来源付款申请单分录id
     */
    protected void sourceEntryRefund(DynamicObject sourceBill, BigDecimal refundAmount,Long sourceEntryId) {
        // The refund amount's sign is ignored: its absolute value always moves from paid to
        // unpaid.
        DynamicObjectCollection sourceEntities = sourceBill.getDynamicObjectCollection("entryentity");
        BigDecimal allPayAmount = BigDecimal.ZERO;
        for (DynamicObject sourceEntity : sourceEntities) {
            if (sourceEntryId.equals(sourceEntity.getLong("id"))) {
                BigDecimal unPayAmount = sourceEntity.getBigDecimal("entryunpayamount");
                BigDecimal hasPayAmount = sourceEntity.getBigDecimal("entrypaidamount");
                // Example: paid 1000, unpaid 0, refund -300 gives paid 700 and unpaid 300. With
                // payable 1000, the entry and the header are then no longer paid off.
                sourceEntity.set("entryunpayamount", unPayAmount.add(refundAmount.abs()));
                hasPayAmount = hasPayAmount.subtract(refundAmount.abs());
                sourceEntity.set("entrypaidamount", hasPayAmount);
                // A paid amount at or below zero gets a tax-exclusive paid amount of zero, not a
                // negative figure.
                if (hasPayAmount.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal contractTaxRate = sourceEntity.getBigDecimal("conttaxrate");
                    DynamicObject contCurrency = sourceEntity.getDynamicObject("contcurrency");
                    sourceEntity.set("entrypaidexcltaxamount", hasPayAmount.divide(BigDecimal.ONE.add(contractTaxRate.divide(BigDecimal.valueOf(100))), CurrencyHelper.getAmountAccuracy(contCurrency), BigDecimal.ROUND_HALF_UP));
                } else {
                    sourceEntity.set("entrypaidexcltaxamount", BigDecimal.ZERO);
                }
                //处理付清标识
                BigDecimal payAbleAmount = sourceEntity.getBigDecimal("thispayableamount");
                // Payoff flags are only cleared here, never set.
                if (payAbleAmount.compareTo(hasPayAmount) > 0) {
                    sourceEntity.set("payoff", false);
                    sourceBill.set("billpayoff", false);
                }
            }
            ////处理源头单据头已付金额
            allPayAmount = allPayAmount.add(sourceEntity.getBigDecimal("entrypaidamount"));
        }
        // Header paid total is recomputed from all entries, including ones this refund did not
        // touch.
        sourceBill.set("allpaidamount", allPayAmount);
    }

    /**
     * 付款申请单退款取消反写
     *
     * @param sourceBill   付款申请单
     * @param refundAmount 退款含税金额
     * @param sourceEntryId 来源付款申请单分录id
     */
    protected void sourceEntryCancelRefund(DynamicObject sourceBill, BigDecimal refundAmount,Long sourceEntryId) {
        // Inverse of sourceEntryRefund: the absolute refund amount moves back from unpaid to paid.
        DynamicObjectCollection sourceEntities = sourceBill.getDynamicObjectCollection("entryentity");
        BigDecimal allPayAmount = BigDecimal.ZERO;
        for (DynamicObject sourceEntity : sourceEntities) {
            if (sourceEntryId.equals(sourceEntity.getLong("id"))) {
                BigDecimal unPayAmount = sourceEntity.getBigDecimal("entryunpayamount");
                BigDecimal hasPayAmount = sourceEntity.getBigDecimal("entrypaidamount");
                sourceEntity.set("entryunpayamount", unPayAmount.subtract(refundAmount.abs()));
                hasPayAmount = hasPayAmount.add(refundAmount.abs());
                sourceEntity.set("entrypaidamount", hasPayAmount);
                BigDecimal contractTaxRate = sourceEntity.getBigDecimal("conttaxrate");
                DynamicObject contCurrency = sourceEntity.getDynamicObject("contcurrency");
                // The tax-exclusive amount is recomputed from the new paid total. Example: paid
                // 1130 at rate 13 gives 1000.00.
                sourceEntity.set("entrypaidexcltaxamount", hasPayAmount.divide(BigDecimal.ONE.add(contractTaxRate.divide(BigDecimal.valueOf(100))), CurrencyHelper.getAmountAccuracy(contCurrency), BigDecimal.ROUND_HALF_UP));
                //处理付清标识
                BigDecimal payAbleAmount = sourceEntity.getBigDecimal("thispayableamount");
                // An entry becomes paid off again once paid reaches payable. Example: payable
                // 1000, paid 700 plus 300.
                if (payAbleAmount.compareTo(hasPayAmount) <= 0) {
                    sourceEntity.set("payoff", true);
                }
            }
            ////处理源头单据头已付金额
            allPayAmount = allPayAmount.add(sourceEntity.getBigDecimal("entrypaidamount"));
        }
        sourceBill.set("allpaidamount", allPayAmount);
        // 查询是否全付清
        boolean isBillPayOff = sourceEntities.stream().allMatch(obj -> obj.getBoolean("payoff"));
        // The header is paid off only if every entry is. This is true for an empty collection.
        sourceBill.set("billpayoff", isBillPayOff);
    }

    /**
     * 根据退款或改签请求参数封装成的实体获取源头单
     *
     * @param refundPayBillInfo 退款或改签请求参数
     * @return 源头单
     */
    protected Map<Long, DynamicObject> getRefundSourceBillInfo(RefundPayBillInfo refundPayBillInfo) {
        // Maps each refund target entry pk to the loaded apply bill it traces back to. Entries
        // whose bill shares a pk get the same object.
        Map<Long, DynamicObject> resultMap = new HashMap<>(10);
        List<RefundEntryInfo> refundEntryInfoList = refundPayBillInfo.getEntryInfos();
        Map<Long, Long> pkIdMap = new HashMap<>(10);
        // 筛选源头单数据
        for (RefundEntryInfo refundEntryInfo : refundEntryInfoList) {
            Long targetEntryPk = refundEntryInfo.getTargetEntryPk();
            List<SourceBillInfo> sourceBillInfos = refundEntryInfo.getSourceInfos();
            for (SourceBillInfo sourceBillInfo : sourceBillInfos) {
                if ("pmct_paymentapply".equals(sourceBillInfo.getSourceEntity())) {
                    // Keyed by target entry pk, so every target entry finds its apply bill.
                    pkIdMap.put(targetEntryPk, sourceBillInfo.getSourcePk());
                }
            }
        }
        if (!pkIdMap.isEmpty()) {
            // Each apply bill is loaded once even when many target entries trace to it. Bills that
            // fail to load are simply absent from the result.
            DynamicObject[] payApplyBills = BusinessDataServiceHelper.load(pkIdMap.values().stream().distinct().toArray(),
                    EntityMetadataCache.getDataEntityType("pmct_paymentapply"));
            for (DynamicObject payApplyBill : payApplyBills) {
                // Every loaded bill is compared against the whole map, so the work grows with
                // bills times entries.
                pkIdMap.forEach((targetEntryPk, sourcePk) -> {
                    if (sourcePk.equals(payApplyBill.getPkValue())) {
                        resultMap.put(targetEntryPk, payApplyBill);
                    }
                });
            }
        }
        // Empty when no entry has a pmct_paymentapply source. The caller then skips this refund
        // info.
        return resultMap;
    }

    /**
     * 更新合同含税金额
     *
     * @param param         请求实体
     * @param sourceBillList 付款申请单对象
     * @param isAdd         是否要增加
     * @return 合同处理后的数据
     */
    protected List<DynamicObject> batchUpdateContractEntity(RefundRenoteOrCancelParam param,
                                                            List<DynamicObject> sourceBillList, boolean isAdd) {
        // Collects contract changes per contract pk, so several entries or refund infos on one
        // contract add up on one object.
        Map<Object, DynamicObject> contractMap = new HashMap<>(10);
        Set<Object> contractIds = new HashSet<>();
        for (DynamicObject sourceBill : sourceBillList) {
            DynamicObjectCollection sourceBillEntry = sourceBill.getDynamicObjectCollection("entryentity");
            // Every entry of every bill contributes its contract pk, not only the refunded ones.
            if (sourceBillEntry.size() > 0) {
                contractIds.addAll(sourceBillEntry.stream().map(obj -> obj.getDynamicObject("entrycontract").
                        getPkValue()).collect(Collectors.toSet()));
            }
        }
        // All involved contracts are loaded in one call.
        DynamicObject[] contracts = BusinessDataServiceHelper.load(contractIds.toArray(),
                EntityMetadataCache.getDataEntityType("pmct_outcontract"));
        // No loaded contract means no contract change is made and an empty list is returned.
        if (contracts.length == 0) {
            return new ArrayList<>(10);
        }
        // The loaded contracts are indexed by pk, so entries can find theirs without another load.
        Map<Object, DynamicObject> contractObjMap = Arrays.stream(contracts).
                collect(Collectors.toMap(DataEntityBase::getPkValue, obj -> obj));
        List<RefundPayBillInfo> refundPayBillInfoList = param.getRefundPayInfos();
        for (RefundPayBillInfo refundPayBillInfo : refundPayBillInfoList) {
            List<RefundEntryInfo> refundEntryInfoList = refundPayBillInfo.getEntryInfos();
            Map<Object, BigDecimal> refundAmountMap = new HashMap<>(10);
            for (RefundEntryInfo refundEntryInfo : refundEntryInfoList) {
                List<SourceBillInfo> sourceBillInfos = refundEntryInfo.getSourceInfos();
                // Same source entry resolution as the validation methods: the first pk of the last
                // pmct_paymentapply source, or 0 when there is none. Unlike
                // setRefundAmountToSourceBill, infos of every target type are read here.
                long sourceEntryId = 0L;
                for (SourceBillInfo sourceBillInfo : sourceBillInfos) {
                    if ("pmct_paymentapply".equals(sourceBillInfo.getSourceEntity())) {
                        sourceEntryId = sourceBillInfo.getSourceEntryPks().stream().findFirst().get();
                    }
                }
                // A later refund entry on the same apply entry replaces the earlier amount in this
                // map.
                refundAmountMap.put(sourceEntryId, refundEntryInfo.getRefundAmt());
            }
            for (DynamicObject source : sourceBillList) {
                DynamicObjectCollection sourceEntities = source.getDynamicObjectCollection("entryentity");
                for (DynamicObject sourceEntity : sourceEntities) {
                    // Only entries named in this info's map change their contract, once per info
                    // that names them.
                    if (refundAmountMap.containsKey(sourceEntity.getPkValue())) {
                        DynamicObject contract = contractObjMap.get(sourceEntity.getDynamicObject("entrycontract").getPkValue());
                        if (contract == null) {
                            throw new KDBizException(ResManager.loadKDString("合同为空，反写数据异常，请检查反写的付款申请单分录的合同数据。",
                                    "PaymentApplyBillWriteBackService_2",
                                    "pmgt-pmbs-mservice"));
                        }
                        // The object from contractMap is the instance already changed by an
                        // earlier entry, so changes build on it.
                        if (contractMap.containsKey(contract.getPkValue())) {
                            contract = contractMap.get(contract.getPkValue());
                        }
                        DynamicObject contCurrency = sourceEntity.getDynamicObject("contcurrency");
                        BigDecimal contractTaxRate = sourceEntity.getBigDecimal("conttaxrate");
                        // The absolute refund amount is used, so its sign does not matter. isAdd
                        // decides the direction.
                        BigDecimal payAmount = refundAmountMap.get(sourceEntity.getPkValue()).abs();
                        BigDecimal payNoTaxAmount = payAmount.divide(BigDecimal.ONE.add(contractTaxRate
                                .divide(BigDecimal.valueOf(100))), CurrencyHelper.getAmountAccuracy(contCurrency), BigDecimal.ROUND_HALF_UP);
                        // Refunds and renotes reduce the contract totals, and their cancellations
                        // add them back. Example: refund 1130 at rate 13 changes the tax-exclusive
                        // total by 1000.00.
                        if (isAdd) {
                            contract.set("totalrealoftaxamount", contract.getBigDecimal("totalrealoftaxamount").add(payAmount));
                            contract.set("totalrealamount", contract.getBigDecimal("totalrealamount").add(payNoTaxAmount));
                        } else {
                            contract.set("totalrealoftaxamount", contract.getBigDecimal("totalrealoftaxamount").subtract(payAmount));
                            contract.set("totalrealamount", contract.getBigDecimal("totalrealamount").subtract(payNoTaxAmount));
                        }
                        contractMap.put(contract.getPkValue(), contract);
                    }
                }
            }
        }
        // Returns only contracts that actually changed. Loaded contracts no refunded entry points
        // to are left out.
        return new ArrayList<>(contractMap.values());
    }

    @Override
    protected DynamicObject getSourceBill(BillWriteBackParam.BillInfo payBillInfo) {
        // The source apply bill is loaded in full by the source bill id the payment bill carries.
        return BusinessDataServiceHelper.loadSingle(payBillInfo.getSourceBillId(), "pmct_paymentapply");
    }

    @Override
    protected Long getSourceBillCurrencyId(DynamicObject sourceBill) {
        // Uses the id of the apply bill's header currency. The header must have a currency, or
        // this throws.
        return sourceBill.getDynamicObject("currency").getLong("id");
    }

    @Override
    protected void collectItemBook(DynamicObject sourceBill) {
        // For the single-bill path, each entry's pay item gets a fresh paid total and is saved
        // immediately.
        List<DynamicObject> itemList = new ArrayList<>(10);
        DynamicObjectCollection entryEntity = sourceBill.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryEntity) {
            DynamicObject payItem = entry.getDynamicObject("payitem");
            if (payItem == null) {
                continue;
            }
            // The total comes from stored, audited apply bills. An item that appears on several
            // entries is recomputed and added once per entry.
            BigDecimal paidAmount = getPaymentApplyPaidAmountByItemId(payItem.getLong("id"));
            payItem.set("paidamount", paidAmount);
            itemList.add(payItem);
        }
        // The pay items are saved here directly, not through the DBTx methods.
        SaveServiceHelper.save(itemList.toArray(new DynamicObject[0]));
    }

    /**
     * For the batch path, pay items are collected and updated in memory. The caller saves them
     * together with the bills and contracts.
     */
    protected Set<DynamicObject> collectItemBook(List<DynamicObject> sourceBillList) {
        Set<DynamicObject> itemSet = new HashSet<>(10);
        Map<Object, BigDecimal> sourceEntryAmtMap = new HashMap<>(10);
        for (DynamicObject paymentApply : sourceBillList) {
            DynamicObjectCollection entryEntity = paymentApply.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntity) {
                DynamicObject payItem = entry.getDynamicObject("payitem");
                if (payItem != null) {
                    itemSet.add(payItem);
                    // The in-memory paid amounts of the bills being written back, keyed by entry
                    // pk, replace their stored values in the item totals.
                    sourceEntryAmtMap.put(entry.getPkValue(), entry.getBigDecimal("entrypaidamount"));
                }
            }
        }
        // Sets paidamount on the collected item objects and returns the same set for saving.
        setItemPaidAmountByItemId(itemSet, sourceEntryAmtMap);
        return itemSet;
    }

    /**
     * Sums entrypaidamount over every entry, in every audited apply bill, that references the
     * given pay item.
     */
    private BigDecimal getPaymentApplyPaidAmountByItemId(Long itemId) {
        QFilter itemIdFilter = new QFilter("entryentity.payitem", "=", itemId);
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        // The first load only finds the matching bill ids. The bills are then loaded in full so
        // all their entries can be read.
        DynamicObject[] list = BusinessDataServiceHelper.load("pmct_paymentapply",
                "id", new QFilter[]{itemIdFilter, statusFilter});
        Object[] pkArray = Arrays.stream(list).map(dyn -> dyn.get("id")).toArray();
        // No matching bills gives an empty pk array and a total of zero.
        DynamicObject[] paymentApplyList = BusinessDataServiceHelper.load(pkArray,
                EntityMetadataCache.getDataEntityType("pmct_paymentapply"));
        BigDecimal paidAmount = BigDecimal.ZERO;
        for (DynamicObject apply : paymentApplyList) {
            DynamicObjectCollection entryEntity = apply.getDynamicObjectCollection("entryentity");
            for (DynamicObject info : entryEntity) {
                DynamicObject payItem = info.getDynamicObject("payitem");
                // Only entries of this exact item count, since other entries of the same bill may
                // reference other items.
                if (payItem != null && payItem.getLong("id") == itemId) {
                    paidAmount = paidAmount.add(info.getBigDecimal("entrypaidamount"));
                }
            }
        }
        return paidAmount;
    }

    /**
     * Totals each item over the entries of audited apply bills. In-memory amounts are used for
     * entries being written back.
     */
    private void setItemPaidAmountByItemId(Set<DynamicObject> itemSet, Map<Object, BigDecimal> sourceEntryAmtMap) {
        Map<Object, BigDecimal> payItemMap = new HashMap<>(10);
        Set<Object> pkValues = itemSet.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        // One query covers all collected items. An entry counts only if its bill is audited in
        // storage.
        QFilter itemIdFilter = new QFilter("entryentity.payitem", "in", pkValues);
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        DynamicObjectCollection list = QueryServiceHelper.query("pmct_paymentapply",
                "id", new QFilter[]{itemIdFilter, statusFilter});
        Object[] pkArray = list.stream().map(dyn -> dyn.get("id")).toArray();
        DynamicObject[] paymentApplyList = BusinessDataServiceHelper.load(pkArray,
                EntityMetadataCache.getDataEntityType("pmct_paymentapply"));
        for (DynamicObject apply : paymentApplyList) {
            DynamicObjectCollection entryEntity = apply.getDynamicObjectCollection("entryentity");
            for (DynamicObject info : entryEntity) {
                DynamicObject payItem = info.getDynamicObject("payitem");
                BigDecimal paidAmount = info.getBigDecimal("entrypaidamount");
                // Example: an item on entry A (stored 300) and entry B (stored 200, now 500 in
                // memory) totals 800.
                if (sourceEntryAmtMap.containsKey(info.getPkValue())) {
                    paidAmount = sourceEntryAmtMap.get(info.getPkValue());
                }
                if (payItem != null) {
                    // Per-item running total across all entries of all matched bills.
                    if (payItemMap.containsKey(payItem.getPkValue())) {
                        payItemMap.put(payItem.getPkValue(), payItemMap.get(payItem.getPkValue()).add(paidAmount));
                    } else {
                        payItemMap.put(payItem.getPkValue(), paidAmount);
                    }
                }
            }
        }
        // 设置付款项的已付金额
        for (DynamicObject item : itemSet) {
            // Items with no entry in any audited bill keep their previous paidamount.
            if (payItemMap.containsKey(item.getPkValue())) {
                item.set("paidamount", payItemMap.get(item.getPkValue()));
            }
        }
    }
}

/*
 * Writes receipt amounts from a downstream receipt bill back onto the upstream pmct_incomeapply
 * bill entries and the pmct_incontract contracts they reference, both when receiving and when
 * cancelling a receipt. Receipt entries are matched to apply-bill entries through
 * e_sourcebillentryid. Each matched entry's received and unreceived tax-inclusive amounts move by
 * that receipt entry's e_receivableamt, and its tax-exclusive received amount and fully-received
 * flag are updated. The execute hooks apply the amounts, check bounds, and then pass the apply
 * bill and the returned contract to DBTxBizAndContractUpdate. The validate hooks only apply and
 * check. collectItemBook recomputes each income item's paid amount from all checked apply bills.
 */
package kd.pmgt.pmbs.mservice.impl.paywriteback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.mservice.impl.paywriteback.base.AbstractPayBillWriteBackService;
import kd.pmgt.pmbs.mservice.impl.paywriteback.base.BillWriteBackOperateEnum;
import kd.pmgt.pmbs.mservice.impl.paywriteback.base.BillWriteBackParam;

/**
 * 收款申请单 收款反写 后台service实现
 */
public class ReceiveApplyBillWriteBackService extends AbstractPayBillWriteBackService {
    private static Log logger = LogFactory.getLog(ReceiveApplyBillWriteBackService.class);

    /**
     * @param param          业务参数封装对象
     * @param incomeApplyBill 上游收款申请单
     */
    @Override
    protected void doReceiveExecute(BillWriteBackParam param, DynamicObject incomeApplyBill) {

        // Amounts are applied in memory first so amountValidate checks the values as they would be
        // after this receipt. If it throws, DBTxBizAndContractUpdate is never reached.
        DynamicObject contract = updateIncomeApplyAddAmount(param, incomeApplyBill);
        amountValidate(param, incomeApplyBill);

        /*
         * 更新收款申请单及合同已实收含税金额/已实收金额。
         */
        DBTxBizAndContractUpdate(incomeApplyBill, contract);
    }

    /**
     * @param param          业务参数封装对象
     * @param incomeApplyBill 上游收款申请单
     */
    @Override
    protected void doCancelReceiveExecute(BillWriteBackParam param, DynamicObject incomeApplyBill) {

        /*
            减金额
         */
        DynamicObject contract = updateIncomeApplySubtractAmount(param, incomeApplyBill);
        // Same order as receiving. The subtraction must come before the check, because
        // cancelReceiveAmountValidate tests the reduced totals.
        amountValidate(param, incomeApplyBill);

        /*
         * 更新收款申请单及合同已实收含税金额/已实收金额。
         */
        DBTxBizAndContractUpdate(incomeApplyBill, contract);
    }

    /**
     * 收款校验
     *
     * @param param          业务参数封装对象
     * @param incomeApplyBill 上游收款申请单
     */
    @Override
    protected void doReceiveValidateExecute(BillWriteBackParam param, DynamicObject incomeApplyBill) {
        //加金额
        updateIncomeApplyAddAmount(param, incomeApplyBill);
        // Changes incomeApplyBill and the contract loaded inside updateContractEntity in memory
        // only. The returned contract is dropped, and DBTxBizAndContractUpdate is not called here.
        amountValidate(param, incomeApplyBill);
    }

    /**
     * 取消收款校验
     *
     * @param param          业务参数封装对象
     * @param incomeApplyBill 上游收款申请单
     */
    @Override
    protected void doCancelReceiveValidateExecute(BillWriteBackParam param, DynamicObject incomeApplyBill) {
        //减金额
        updateIncomeApplySubtractAmount(param, incomeApplyBill);
        amountValidate(param, incomeApplyBill);
    }

    /**
     * 收款 已实收含税金额 > 本次应收含税金额 或 未实收含税金额 < 0 或 已锁定含税金额 < 0 报错（应收为负时反向比较）
     * 取消收款 未实收含税金额 > 本次应收含税金额 或 已实收含税金额 < 0 或 已锁定含税金额 > 本次应收含税金额 报错（应收为负时反向比较）
     */
    private void amountValidate(BillWriteBackParam param, DynamicObject incomeApplyBill) {
        BillWriteBackParam.BillInfo recBill = param.getBill();
        // Same receipt-entry map as in updateIncomeApplyAddAmount. Here it is used only for its
        // keys, to pick which apply-bill entries to check.
        DynamicObjectCollection targetBillEntry = recBill.getTargetBill().getDynamicObjectCollection("entry");
        // key 收款申请单分录id 、 value 下游单据分录 应收金额
        Map<Long, BigDecimal> map = targetBillEntry.stream().collect(
                Collectors.toMap(
                        obj -> obj.getLong("e_sourcebillentryid"),
                        obj -> obj.getBigDecimal("e_receivableamt")
                ));

        DynamicObjectCollection sourceEntities = incomeApplyBill.getDynamicObjectCollection("entryentity");
        StringBuilder stringBuilder = new StringBuilder();
        boolean isError = false;
        String opKey = param.getOperate();
        for (DynamicObject sourceEntity : sourceEntities) {
            // Apply-bill entries that no receipt entry points at are not checked.
            if (map.containsKey(sourceEntity.getLong("id"))) {
                BigDecimal hasReceiveAmount = sourceEntity.getBigDecimal("entryrecamount"); //已实收含税金额
                BigDecimal unReceiveAmount = sourceEntity.getBigDecimal("entryunrecamount"); //未实收含税金额
                BigDecimal receivableAmount = sourceEntity.getBigDecimal("applyoftaxamount"); //本次应收含税金额
                BigDecimal lockAmount = sourceEntity.getBigDecimal("entrylockamount"); //已锁定含税金额
                BigDecimal unlockAmount = sourceEntity.getBigDecimal("entryunlockamount"); //未锁定含税金额

                // Any operate value other than RECEIVE or CANCELRECEIVE runs no check, so isError
                // stays false and nothing is thrown.
                if (opKey.equals(BillWriteBackOperateEnum.RECEIVE.getValue())) {//收款
                    // The validator is called before the || so every matched entry is checked and
                    // appends its message, even after an earlier entry failed.
                    isError = receiveAmountValidate(hasReceiveAmount, unReceiveAmount, receivableAmount, lockAmount, unlockAmount, stringBuilder) || isError;
                } else if (opKey.equals(BillWriteBackOperateEnum.CANCELRECEIVE.getValue())) {//取消收款
                    isError = cancelReceiveAmountValidate(hasReceiveAmount, unReceiveAmount, receivableAmount, lockAmount, unlockAmount, stringBuilder) || isError;
                }
            }
        }

        // Messages from all failing entries are concatenated with no separator into one exception.
        if (isError) {
            throw new KDBizException(stringBuilder.toString());
        }
    }

    /**
     * 收款 加金额 计算
     *
     * @param param          业务参数封装对象
     * @param incomeApplyBill 上游收款申请单
     * @return 上游合同对象
     */
    protected DynamicObject updateIncomeApplyAddAmount(BillWriteBackParam param, DynamicObject incomeApplyBill) {
        BillWriteBackParam.BillInfo recBill = param.getBill();
        // Collectors.toMap throws if two receipt entries carry the same e_sourcebillentryid or if
        // an e_receivableamt is null. So each apply-bill entry can take at most one receipt entry
        // per call.
        DynamicObjectCollection targetBillEntry = recBill.getTargetBill().getDynamicObjectCollection("entry");
        // Stays null when no apply-bill entry matches, and null is then returned.
        DynamicObject contract = null;

        // key 收款申请单分录id 、 value 下游单据分录 应收金额
        Map<Long, BigDecimal> map = targetBillEntry.stream().collect(
                Collectors.toMap(
                        obj -> obj.getLong("e_sourcebillentryid"),
                        obj -> obj.getBigDecimal("e_receivableamt")
                ));

        DynamicObjectCollection sourceEntities = incomeApplyBill.getDynamicObjectCollection("entryentity");
        for (DynamicObject sourceEntity : sourceEntities) {
            // Each matched entry grows by the receivable of the receipt entry that points at it.
            if (map.containsKey(sourceEntity.getLong("id"))) {
                //本次收款含税金额
                BigDecimal recAmount = map.get(sourceEntity.getLong("id"));
                BigDecimal unReceiveAmount = sourceEntity.getBigDecimal("entryunrecamount"); //未实收含税金额
                BigDecimal hasReceiveAmount = sourceEntity.getBigDecimal("entryrecamount"); //已实收含税金额
                //1、未实收含税金额 = 未实收含税金额 - 收款含税金额
                sourceEntity.set("entryunrecamount", unReceiveAmount.subtract(recAmount));
                //2、已实收含税金额 = 已实收含税金额 + 收款含税金额
                hasReceiveAmount = hasReceiveAmount.add(recAmount);
                sourceEntity.set("entryrecamount", hasReceiveAmount);
                //已实收不含税金额 = 已实收含税金额/（1+合同税率）
                BigDecimal contractTaxRate = sourceEntity.getBigDecimal("conttaxrate");
                DynamicObject contCurrency = sourceEntity.getDynamicObject("contcurrency");
                // Dividing the rate by 100 is always exact. The outer division rounds half-up to
                // the currency's amount accuracy. Example: received 1130 at a 13 rate gives 1130 /
                // 1.13 = 1000.00 at accuracy 2.
                sourceEntity.set("entryrecnotaxamount", hasReceiveAmount.divide(BigDecimal.ONE.add(contractTaxRate.divide(BigDecimal.valueOf(100L))), CurrencyHelper.getAmountAccuracy(contCurrency), BigDecimal.ROUND_HALF_UP));
                BigDecimal receivableAmount = sourceEntity.getBigDecimal("applyoftaxamount");
                //3、判断分录是否关闭
                if (receivableAmount.compareTo(hasReceiveAmount) <= 0) {
                    // Example: applyoftaxamount 500, earlier received 300, this receipt 200,
                    // giving 500. Since 500 <= 500 the entry is marked fully received. This path
                    // only ever sets the flag to true.
                    sourceEntity.set("isentryallrec", true);
                }
                //更新合同已实收含税/不含税金额 - 加金额
                contract = updateContractEntity(sourceEntity, true, recAmount, contract);
            }
        }
        /*判断 单据是否执行完成*/
        boolean isBillReceived = true;
        // Every entry counts, matched or not. An empty entry collection leaves the bill marked as
        // received.
        for (DynamicObject sourceEntity : sourceEntities) {
            if (!sourceEntity.getBoolean("isentryallrec")) {
                isBillReceived = false;
            }
        }

        incomeApplyBill.set("isbillreceive", isBillReceived);

        // Only the contract from the last matched entry is returned. Entries on the same contract
        // add up on this one object.
        return contract;
    }

    /**
     * 取消收款 减金额 计算
     *
     * @param param          业务参数封装对象
     * @param incomeApplyBill 上游收款申请单
     * @return 上游合同对象
     */
    protected DynamicObject updateIncomeApplySubtractAmount(BillWriteBackParam param, DynamicObject incomeApplyBill) {
        BillWriteBackParam.BillInfo recBill = param.getBill();
        DynamicObjectCollection targetBillEntry = recBill.getTargetBill().getDynamicObjectCollection("entry");
        DynamicObject contract = null;

        // key 收款申请单分录id 、 value 下游单据分录 应收金额
        Map<Long, BigDecimal> map = targetBillEntry.stream().collect(
                Collectors.toMap(
                        obj -> obj.getLong("e_sourcebillentryid"),
                        obj -> obj.getBigDecimal("e_receivableamt")
                ));

        DynamicObjectCollection sourceEntities = incomeApplyBill.getDynamicObjectCollection("entryentity");
        for (DynamicObject sourceEntity : sourceEntities) {
            // Mirrors updateIncomeApplyAddAmount with the signs reversed. The map has the same
            // duplicate-key and null-value limits.
            if (map.containsKey(sourceEntity.getLong("id"))) {
                //本次收款含税金额
                BigDecimal recAmount = map.get(sourceEntity.getLong("id"));
                BigDecimal unReceiveAmount = sourceEntity.getBigDecimal("entryunrecamount"); //未实收含税金额
                BigDecimal hasReceiveAmount = sourceEntity.getBigDecimal("entryrecamount"); //已实收含税金额
                //1、未实收含税金额 = 未实收含税金额 + 收款含税金额
                sourceEntity.set("entryunrecamount", unReceiveAmount.add(recAmount));
                //2、已实收含税金额 = 已实收含税金额 - 收款含税金额
                hasReceiveAmount = hasReceiveAmount.subtract(recAmount);
                sourceEntity.set("entryrecamount", hasReceiveAmount);
                //3、已实收不含税金额 = 已实收含税金额/（1+合同税率）
                BigDecimal contractTaxRate = sourceEntity.getBigDecimal("conttaxrate");
                DynamicObject contCurrency = sourceEntity.getDynamicObject("contcurrency");
                // Recomputed from the reduced cumulative received amount, with the same rounding
                // as on receipt.
                sourceEntity.set("entryrecnotaxamount", hasReceiveAmount.divide(BigDecimal.ONE.add(contractTaxRate.divide(BigDecimal.valueOf(100L))), CurrencyHelper.getAmountAccuracy(contCurrency), BigDecimal.ROUND_HALF_UP));
                //4、判断分录状态
                BigDecimal receivableAmount = sourceEntity.getBigDecimal("applyoftaxamount");
                // Example: applyoftaxamount 500, received 500, cancelling 200 leaves 300. Since
                // 500 > 300, both the entry flag and the bill flag are cleared. The flags are
                // never set to true on this path.
                if (receivableAmount.compareTo(hasReceiveAmount) > 0) {
                    sourceEntity.set("isentryallrec", false);
                    incomeApplyBill.set("isbillreceive", false);
                }
                //更新合同已实收含税/不含税金额 - 减金额
                contract = updateContractEntity(sourceEntity, false, recAmount, contract);
            }
        }

        // As with adding, this is the contract of the last matched entry, or null when nothing
        // matched.
        return contract;
    }

    /**
     * 收款 校验已实收含税金额、未实收含税金额、已锁定含税金额是否超出本次应收含税金额
     *
     * @param hasReceiveAmount           已实收含税金额
     * @param unReceiveAmount            未实收含税金额
     * @param needReceiveAmount              本次应收含税金额
     * @param lockAmount                 已锁定含税金额
     * @param unlockAmount                 未锁定含税金额
     * @param stringBuilder 错误消息收集
     * @return 校验结果
     */
    protected boolean receiveAmountValidate(BigDecimal hasReceiveAmount, BigDecimal unReceiveAmount,
                                            BigDecimal needReceiveAmount, BigDecimal lockAmount, BigDecimal unlockAmount, StringBuilder stringBuilder) {
        boolean isError = false;
        // For a non-negative receivable, an error is raised when received exceeds receivable,
        // unreceived drops below zero, or locked drops below zero. Example: receivable 500 and
        // received 600 fails.
        if (needReceiveAmount.compareTo(BigDecimal.ZERO) >= 0 && (hasReceiveAmount.compareTo(needReceiveAmount) > 0 || unReceiveAmount.compareTo(BigDecimal.ZERO) < 0 || lockAmount.compareTo(BigDecimal.ZERO) < 0)) {
            isError = true;
            // Appends the localized message with key ReceiveApplyBillWriteBackService_4. Both
            // branches use the same message.
            stringBuilder.append(ResManager.loadKDString("\u4e0a\u6e38\u8bf7\u6b3e\u5355\u7684\u5df2\u9501\u5b9a\u542b\u7a0e\u91d1\u989d/\u5df2\u5b9e\u6536\u542b\u7a0e\u91d1\u989d\u5c06\u8d85\u51fa\u672c\u6b21\u8bf7\u6b3e\u542b\u7a0e\u91d1\u989d\u3002",
                    "ReceiveApplyBillWriteBackService_4", "pmgt-pmbs-mservice"));
        } else if (needReceiveAmount.compareTo(BigDecimal.ZERO) < 0 && (hasReceiveAmount.compareTo(needReceiveAmount) < 0 || unReceiveAmount.compareTo(BigDecimal.ZERO) > 0 || lockAmount.compareTo(BigDecimal.ZERO) > 0)) {
            isError = true;
            stringBuilder.append(ResManager.loadKDString("\u4e0a\u6e38\u8bf7\u6b3e\u5355\u7684\u5df2\u9501\u5b9a\u542b\u7a0e\u91d1\u989d/\u5df2\u5b9e\u6536\u542b\u7a0e\u91d1\u989d\u5c06\u8d85\u51fa\u672c\u6b21\u8bf7\u6b3e\u542b\u7a0e\u91d1\u989d\u3002",
                    "ReceiveApplyBillWriteBackService_4", "pmgt-pmbs-mservice"));
        }
        return isError;
    }

    /**
     * 取消收款 校验未实收含税金额、已实收含税金额、已锁定含税金额是否超出本次应收含税金额
     *
     * @param hasReceiveAmount           已实收含税金额
     * @param unReceiveAmount            未实收含税金额
     * @param needReceiveAmount              本次应收含税金额
     * @param lockAmount                 已锁定含税金额
     * @param unlockAmount                 未锁定含税金额
     * @param stringBuilder 错误消息收集
     * @return 校验结果
     */
    protected boolean cancelReceiveAmountValidate(BigDecimal hasReceiveAmount, BigDecimal unReceiveAmount,
                                                  BigDecimal needReceiveAmount, BigDecimal lockAmount, BigDecimal unlockAmount, StringBuilder stringBuilder) {
        boolean isError = false;
        // For a non-negative receivable, an error is raised when unreceived exceeds receivable,
        // received drops below zero, or locked exceeds receivable. Example: receivable 500,
        // received 200, cancelling 300 leaves received at -100, which fails.
        if (needReceiveAmount.compareTo(BigDecimal.ZERO) >= 0 && (unReceiveAmount.compareTo(needReceiveAmount) > 0 || hasReceiveAmount.compareTo(BigDecimal.ZERO) < 0 || lockAmount.compareTo(needReceiveAmount) > 0)) {
            isError = true;
            stringBuilder.append(ResManager.loadKDString("\u4e0a\u6e38\u8bf7\u6b3e\u5355\u7684\u5df2\u9501\u5b9a\u542b\u7a0e\u91d1\u989d/\u5df2\u5b9e\u6536\u542b\u7a0e\u91d1\u989d\u5c06\u8d85\u51fa\u672c\u6b21\u8bf7\u6b3e\u542b\u7a0e\u91d1\u989d\u3002",
                    "ReceiveApplyBillWriteBackService_4", "pmgt-pmbs-mservice"));
        } else if (needReceiveAmount.compareTo(BigDecimal.ZERO) < 0 && (unReceiveAmount.compareTo(needReceiveAmount) < 0 || hasReceiveAmount.compareTo(BigDecimal.ZERO) > 0 || lockAmount.compareTo(needReceiveAmount) < 0)) {
            isError = true;
            stringBuilder.append(ResManager.loadKDString("\u4e0a\u6e38\u8bf7\u6b3e\u5355\u7684\u5df2\u9501\u5b9a\u542b\u7a0e\u91d1\u989d/\u5df2\u5b9e\u6536\u542b\u7a0e\u91d1\u989d\u5c06\u8d85\u51fa\u672c\u6b21\u8bf7\u6b3e\u542b\u7a0e\u91d1\u989d\u3002",
                    "ReceiveApplyBillWriteBackService_4", "pmgt-pmbs-mservice"));
        }
        return isError;
    }

    /**
     * 更新合同 已实收含税/实收不含税金额
     * 加/减金额
     *
     * @param sourceEntity 收款申请单分录
     * @param isAdd        true 加金额
     * @param recAmount    本次收款含税金额
     * @param updatedContract 前面分录已更新的合同
     * @return 合同dy
     */
    protected DynamicObject updateContractEntity(DynamicObject sourceEntity, boolean isAdd, BigDecimal recAmount, DynamicObject updatedContract) {
        // The contract reference on the entry is used for its primary key and the null check. The
        // totals are read from the record chosen below.
        DynamicObject contract = sourceEntity.getDynamicObject("entrycontract");
        if (contract == null) {
            // Thrown before any contract total changes. Entries handled earlier in the same loop
            // stay changed in memory.
            throw new KDBizException(ResManager.loadKDString("\u5408\u540c\u4e3a\u7a7a\uff0c\u53cd\u5199\u6570\u636e\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u53cd\u5199\u7684\u4ed8\u6b3e\u7533\u8bf7\u5355\u5206\u5f55\u7684\u5408\u540c\u6570\u636e\u3002",
                    "ReceiveApplyBillWriteBackService_3", "pmgt-pmbs-mservice"));
        }
        // The contract already updated for an earlier entry is updated again; any other is
        // reloaded by primary key as pmct_incontract, so the totals below are read from that
        // loaded record and not from the reference held on the entry.
        contract = updatedContract != null && updatedContract.getPkValue().equals(contract.getPkValue())
                ? updatedContract : BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
        DynamicObject contCurrency = sourceEntity.getDynamicObject("contcurrency");
        BigDecimal contractTaxRate = sourceEntity.getBigDecimal("conttaxrate");
        // The tax-exclusive part is rounded per receipt, so contract totalrealamount can drift
        // from a figure recomputed on the cumulative amount. Example: two receipts of 100 at 13
        // give 88.50 + 88.50 = 177.00, while 200 / 1.13 = 176.99.
        BigDecimal recNoTaxAmount = recAmount.divide(BigDecimal.ONE.add(contractTaxRate.divide(BigDecimal.valueOf(100L))), CurrencyHelper.getAmountAccuracy(contCurrency), BigDecimal.ROUND_HALF_UP);
        if (isAdd) {
            // Adding and subtracting use the same recAmount and recNoTaxAmount, so a cancel
            // reverses a receipt exactly when rate, currency and amount are unchanged.
            contract.set("totalrealoftaxamount", contract.getBigDecimal("totalrealoftaxamount").add(recAmount));
            contract.set("totalrealamount", contract.getBigDecimal("totalrealamount").add(recNoTaxAmount));
        } else {
            contract.set("totalrealoftaxamount", contract.getBigDecimal("totalrealoftaxamount").subtract(recAmount));
            contract.set("totalrealamount", contract.getBigDecimal("totalrealamount").subtract(recNoTaxAmount));
        }
        return contract;
    }

    /**
     * 获取反写单据收入申请单
     *
     * @param recBillInfo 收款单据信息
     * @return DynamicObject
     */
    @Override
    protected DynamicObject getSourceBill(BillWriteBackParam.BillInfo recBillInfo) {

        Long sourceBillId = recBillInfo.getSourceBillId(); //源单id

        // Loads the full income apply bill by the source id the receipt bill carries.
        return BusinessDataServiceHelper.loadSingle(sourceBillId, "pmct_incomeapply");

    }

    /**
     * 获取源单的币种对象id
     *
     * @param sourceBill 上游原始单据
     * @return 币种id
     */
    @Override
    protected Long getSourceBillCurrencyId(DynamicObject sourceBill) {
        // Expects the bill's currency to be set, since the id is read straight from it.
        return sourceBill.getDynamicObject("currency").getLong("id");
    }

    /**
     * 采集收入事项的 已收款金额
     *
     * @param sourceBill 上游单据
     */
    @Override
    protected void collectItemBook(DynamicObject sourceBill) {
        List<DynamicObject> itemList = new ArrayList<>();
        Object pkValue = sourceBill.getPkValue();
        // Reloads the bill from storage, so only amounts already saved before this call count
        // here, not changes held in memory on sourceBill.
        DynamicObject incomeApply = BusinessDataServiceHelper.loadSingle(pkValue, "pmct_incomeapply");
        DynamicObjectCollection entryEntity = incomeApply.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryEntity) {
            DynamicObject incomeItem = entry.getDynamicObject("incomeitem");
            // Entries without an income item are skipped.
            if (incomeItem == null) {
                continue;
            }
            // One query per entry. An item referenced by several entries is recomputed and added
            // to the list once per entry.
            BigDecimal recAmount = getIncomeApplyPaidAmountByItemId(incomeItem.getLong("id"));
            incomeItem.set("paidamount", recAmount);
            itemList.add(incomeItem);
        }
        // Saves every touched income item in one call. The array is empty when no entry had an
        // item.
        SaveServiceHelper.save(itemList.toArray(new DynamicObject[0]));
    }


    /**
     * 获取指定收入事项在已审核收款申请单中的 已实收含税金额合计
     *
     * @return 已实收含税金额合计
     */
    private BigDecimal getIncomeApplyPaidAmountByItemId(Long itemId) {

        QFilter itemIdFilter = new QFilter("entryentity.incomeitem", "=", itemId);
        // Only bills whose stored status is checked count. An unchecked bill's received amounts
        // are left out of the total.
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        // The first load fetches only ids. The full bills are loaded by those ids next, so their
        // entries can be read.
        DynamicObject[] list = BusinessDataServiceHelper.load("pmct_incomeapply",
                "id", new QFilter[]{itemIdFilter, statusFilter});

        Object[] pkArray = Arrays.stream(list).map(x -> x.get("id")).toArray();
        DynamicObject[] incomeApplyList = BusinessDataServiceHelper.load(pkArray,
                EntityMetadataCache.getDataEntityType("pmct_incomeapply"));

        // Zero when no checked bill references the item.
        BigDecimal recAmount = BigDecimal.ZERO;

        for (DynamicObject apply : incomeApplyList) {
            DynamicObjectCollection entryEntity = apply.getDynamicObjectCollection("entryentity");
            for (DynamicObject info : entryEntity) {
                DynamicObject incomeItem = info.getDynamicObject("incomeitem");
                // A bill can hold entries for other items. Only entries whose incomeitem id equals
                // itemId add their entryrecamount.
                if (incomeItem != null && incomeItem.getLong("id") == itemId.longValue()) {
                    recAmount = recAmount.add(info.getBigDecimal("entryrecamount"));
                }
            }
        }

        return recAmount;
    }

}

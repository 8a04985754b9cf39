/*
 * Links a bill to budget control. Each call looks up the bill's registrations in pmbs_structofbill
 * by entity name and requires exactly one whose start condition matches. For validation and update
 * it then builds a BudgetParam from that registration, its field control registrations, the
 * operation and the budget action; for release it builds a parameter map instead. Update and
 * release run in a new transaction that is marked for rollback on any exception, while validation
 * opens none of its own, and all real work is delegated to BudgetBizServiceImpl.
 */
package kd.pmgt.pmbs.mservice.impl.budget;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.business.budget.ProjectCloudFunctionHelper;
import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.enums.budgetreg.BillFieldTypeEnum;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateResult;
import kd.pmgt.pmbs.mservice.budget.ProjectBudgetService;

public class ProjectBudgetServiceImpl implements ProjectBudgetService {

    private static final Log logger = LogFactory.getLog(ProjectBudgetServiceImpl.class);


    /**
         * 判断超标的方法<br>
         * @param bill （单据信息）
         * @param operation （操作标识）
         * @return BudgetValidateResult
         */
    public Object validateBudget(DynamicObject bill, String operation){
        // When initBudgetParam finds nothing to control, a result with both flags false is
        // returned and no rule is evaluated; its message is left unset.
        BudgetValidateResult result = new BudgetValidateResult();
        BudgetParam budgetParam = initBudgetParam(bill,operation);
        if(budgetParam == null){
            result.setOutOfControl(false);
            result.setOutOfRemind(false);
            return result;
        }

        BudgetBizServiceImpl budgetBizService = new BudgetBizServiceImpl();
        // The declared type is Object, but both paths return a BudgetValidateResult.
        return budgetBizService.validateBudget(budgetParam);
    }

    /**
     * 执行/清理/占用预算<br>
     * @param bill （单据信息）
     * @param operation （操作标识）
     * @return null
     */
    public Object updateBudget(DynamicObject bill, String operation) {
        // requiresNew starts a transaction separate from the caller's, so the budget change is
        // committed or rolled back independently when the handle closes at the end of this block.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                BudgetParam budgetUpdateParam = initBudgetParam(bill,operation);

                if(budgetUpdateParam == null){
                    // Returning inside the try still closes the transaction, without rollback.
                    return null;
                }
                BudgetBizServiceImpl budgetBizService = new BudgetBizServiceImpl();
                budgetBizService.updateBudget(budgetUpdateParam);


            } catch (Exception ex) {
                // Marking rollback before rethrowing makes closing the handle discard everything
                // written here, while the caller still receives the original exception.
                txHandle.markRollback();
                throw ex;
            }
        }
        return null;
    }

        /**
     * 按金额清理预算<br>
     * @param bill
     * @param projectId
     * @param proBudgetId
     * @param entryId
     * @param amount
     * @param period
     * @return null
     */
    public Object returnBudget(DynamicObject bill, Long projectId, Long proBudgetId, Long entryId, BigDecimal amount, Date period){
        // Same transaction handling as updateBudget: rollback on any exception.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                Map<String,Object> budgetUpdateParam = new HashMap<>();
                // The entity type name is the key that links the bill to its registration rows
                // through the fieldtable field.
                String entityNumber = bill.getDataEntityType().getName();
                QFilter filter = new QFilter("fieldtable", "=", entityNumber);
                DynamicObject[] regBillData = BusinessDataServiceHelper.load("pmbs_structofbill", "", new QFilter[]{filter});

                //注册单据不存在，则不进行预算处理
                if(regBillData == null || regBillData.length == 0){
                    return null;
                }

                ProjectCloudFunctionHelper projectCloudFunctionHelper = new ProjectCloudFunctionHelper();
                // The matching registrations are reloaded by primary key against the full
                // pmbs_structofbill type before formulajson and controltarget are read.
                DynamicObject[] regBillDataInfo = BusinessDataServiceHelper.load(Arrays.stream(regBillData).map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("pmbs_structofbill"));
                DynamicObject regBillInfo = null;
                int matchCount = 0;
                // A registration with a blank formula always matches; one with a formula matches
                // only when checkFunctionCondition is true for this bill. regBillInfo keeps the
                // last match and matchCount counts them, e.g. one blank, one true and one false
                // formula give a count of 2.
                for(DynamicObject reg : regBillDataInfo){

                    String formulaJson = reg.getString("formulajson");
                    if(StringUtils.isNotBlank(formulaJson)){
                        Boolean result = projectCloudFunctionHelper.checkFunctionCondition(formulaJson,bill);
                        if(result){
                            regBillInfo = reg;
                            matchCount ++;
                        }
                    }else{
                        regBillInfo = reg;
                        matchCount ++;
                    }
                }
                if(regBillInfo == null){
                    return null;
                }
                // Two or more matches are ambiguous, so the call fails with the bill's display
                // name instead of picking one, and the transaction is rolled back.
                if(matchCount >1){
                    throw new KDBizException(String.format(ResManager.loadKDString("单据：%s，在控制单据注册中存在多个符合准入条件的配置。", "ProjectBudgetServiceImpl_3", "pmgt-pmbs-mservice"), bill.getDynamicObjectType().getDisplayName().getLocaleValue()));
                }

                //预算管控目标
                String budgetTarget = regBillInfo.getString("controltarget");
                // These keys are what the handler's returnBudget reads from the map; values are
                // stored as passed, including nulls.
                budgetUpdateParam.put("budgetTarget",budgetTarget);
                budgetUpdateParam.put("bill",bill);
                budgetUpdateParam.put("projectId",projectId);
                budgetUpdateParam.put("proBudgetId",proBudgetId);
                budgetUpdateParam.put("entryId",entryId);
                budgetUpdateParam.put("amount",amount);
                budgetUpdateParam.put("period",period);
                BudgetBizServiceImpl budgetBizService = new BudgetBizServiceImpl();
                budgetBizService.returnBudget(budgetUpdateParam);


            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        }
        return null;
    }

    /**
     * Returns null when the bill has no registration, none matches, or no field-type control
     * registration exists under the match, and callers treat null as nothing to control.
     * Registration matching follows the same single-match rule as returnBudget.
     */
    public BudgetParam initBudgetParam(DynamicObject entity,String operationKey){
        String entityNumber = entity.getDataEntityType().getName();
        QFilter filter = new QFilter("fieldtable", "=", entityNumber);
        DynamicObject[] regBillData = BusinessDataServiceHelper.load("pmbs_structofbill", "", new QFilter[]{filter});

        //注册单据不存在，则不进行预算处理
        if(regBillData == null || regBillData.length == 0){
            return null;
        }

        ProjectCloudFunctionHelper projectCloudFunctionHelper = new ProjectCloudFunctionHelper();
        DynamicObject[] regBillDataInfo = BusinessDataServiceHelper.load(Arrays.stream(regBillData).map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("pmbs_structofbill"));
        DynamicObject regBillInfo = null;
        int matchCount = 0;
        for(DynamicObject reg : regBillDataInfo){
            String formulaJson = reg.getString("formulajson");
            if(StringUtils.isNotBlank(formulaJson)){
                // Conditions that call GetSrcEntityNumber() need the bill already stored, so a
                // bill whose primary key is not found in its own form stops here with a request to
                // save first.
                if (formulaJson.contains("GetSrcEntityNumber()")) {
                    String formId = entity.getDynamicObjectType().getName();
                    if(!QueryServiceHelper.exists(formId, entity.getPkValue())){
                        throw new KDBizException(ResManager.loadKDString("当前单据的预算注册启动条件存在“获取源单实体标识”，需先保存。", "ProjectBudgetServiceImpl_4", "pmgt-pmbs-mservice"));
                    }
                }
                Boolean result = projectCloudFunctionHelper.checkFunctionCondition(formulaJson,entity);
                if(result){
                    regBillInfo = reg;
                    matchCount ++;
                }
            }else{
                regBillInfo = reg;
                matchCount ++;
            }
        }
        if(regBillInfo == null){
            return null;
        }
        if(matchCount >1){
            throw new KDBizException(String.format(ResManager.loadKDString("单据：%s，在控制单据注册中存在多个符合准入条件的配置。", "ProjectBudgetServiceImpl_3", "pmgt-pmbs-mservice"), entity.getDynamicObjectType().getDisplayName().getLocaleValue()));
        }


        /*** 获取可用预算注册关键信息 ***/
        List<BillFieldTypeEnum> fieldTypeEnums = BillFieldTypeEnum.getEnumsByType("field");
        //常用控制关键信息配置
        filter = new QFilter("fieldtable", "=", entityNumber)
                .and("bizunitid", "=", regBillInfo.getPkValue())
                .and("type", "in", fieldTypeEnums.stream().map(BillFieldTypeEnum::getNumber).collect(Collectors.toSet()));
        // Only control registrations of this entity under the chosen registration whose type is a
        // number of a field-type BillFieldTypeEnum are considered.
        DynamicObject[] regData = BusinessDataServiceHelper.load("pmbs_bgcontrolbizreg", "", new QFilter[]{filter});
        //可用预算字段信息不存在，则不进行预算处理
        if(regData == null || regData.length == 0){
            return null;
        }
        DynamicObject[] bgControlBizRegArray = BusinessDataServiceHelper.load(Arrays.stream(regData).map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("pmbs_bgcontrolbizreg"));
        Operation entityOperation = null;
        // Without an operation key no Operation is built and BudgetParam receives null for it.
        if(operationKey != null){
            entityOperation = getEntityOperation(entity, operationKey);
        }
        // A missing budget rule makes getBudgetAction throw, so the call fails instead of
        // returning null.
        String budgetAction = getBudgetAction(entityNumber,operationKey);

        return new BudgetParam(regBillInfo,bgControlBizRegArray,entity,entityOperation,budgetAction);
    }


    /**
     * Builds an Operation from the entity's operation metadata: the first entry whose key equals
     * operationKey, ignoring case, supplies the key and the localized names, copied language by
     * language from a LinkedHashMap. With no matching entry an empty Operation is returned.
     */
    private Operation getEntityOperation(DynamicObject entity,String operationKey) {
        Operation op = new Operation();
        List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(entity.getDynamicObjectType().getName());
        for (Map<String, Object> item : dataEntityOperate) {
            String opKey = item.get("key").toString();
            if (!operationKey.equalsIgnoreCase(opKey)) {
                continue;
            }
            LocaleString opName = new LocaleString();
            Object name = item.get("name");
            if (name instanceof LinkedHashMap) {
                LinkedHashMap<String, String> nameMap = (LinkedHashMap<String, String>) name;
                for (Map.Entry<String, String> it : nameMap.entrySet()) {
                    String langKey = it.getKey();
                    opName.setItem(langKey, it.getValue());
                }
            }
            op.setKey(opKey);
            op.setName(opName);
            break;
        }
        return op;
    }

    /**
     * queryProjectBudget only requires some bos_opbizruleset row for the entity and returns the
     * key itself; any other key must be an entry operation of a rule set whose opbizrule is one of
     * the six budget rules, and that opbizrule is returned, e.g. an operation bound to
     * execProjectBudget yields execProjectBudget.
     */
    protected String getBudgetAction(String entityNumber,String operationKey ){
        if("queryProjectBudget".equalsIgnoreCase(operationKey)){
            QFilter objectTypeFilter = new QFilter("objecttype", "=", entityNumber);
            DynamicObject opBizRuleSet = BusinessDataServiceHelper.loadSingle("bos_opbizruleset", "", new QFilter[]{objectTypeFilter});
            if (opBizRuleSet == null) {
                throw new KDBizException(ResManager.loadKDString("此单据未进行预算注册配置，无法进行预算查看。请联系系统管理员进行配置。", "ProjectBudgetServiceImpl_2", "pmgt-pmbs-mservice"));
            }
            return operationKey;
        }

        QFilter objectTypeFilter = new QFilter("objecttype", "=", entityNumber);
        QFilter operationFilter = new QFilter("entryentity.operationkey", "=", operationKey);
        QFilter opBizRuleFilter = new QFilter("opbizrule", "in", Arrays.asList("requestProjectBudget","execProjectBudget","returnProjectBudget",
                "clearProjectBudget","returnAndClearProjectBudget","requestAndExecProjectBudget"));

        DynamicObject opBizRuleSet = BusinessDataServiceHelper.loadSingle("bos_opbizruleset", "opbizrule", new QFilter[]{objectTypeFilter,operationFilter,opBizRuleFilter});
        if (opBizRuleSet == null) {
            // An operation with no budget rule configured fails the whole call as a business
            // error.
            throw new KDBizException(ResManager.loadKDString("未配置预算扣减操作。", "ProjectBudgetServiceImpl_1", "pmgt-pmbs-mservice"));
        }
        return opBizRuleSet.getString("opbizrule");
    }
}

/*
 * Budget operations keyed by a bill and an operation name, plus a release of an amount from one
 * budget entry; every method returns Object.
 */
package kd.pmgt.pmbs.mservice.budget;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 项目预算服务：超预算校验、预算更新及按金额释放预算
 */
public interface ProjectBudgetService {

    Object validateBudget(DynamicObject bill, String operation);

    Object updateBudget(DynamicObject bill, String operation);

    Object returnBudget(DynamicObject bill, Long projectId, Long proBudgetId, Long entryId, BigDecimal amount, Date period);
}

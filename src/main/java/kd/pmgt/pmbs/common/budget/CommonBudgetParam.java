package kd.pmgt.pmbs.common.budget;

/**
 * 预算控制参数的公共类型，预算控制处理器持有该类型
 */
public abstract class CommonBudgetParam {
}

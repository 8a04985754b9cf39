/*
 * Mutable check result for one control object, filled through setters; its flags start false and
 * its message starts null. As the tests show, analysisValidateInfo merges several of these into
 * one BudgetValidateResult, skips beans whose budgetCtrl is false, and keeps only strong messages
 * whenever a strong bean is present.
 */
package kd.pmgt.pmbs.common.utils.budget;

/**
 * 单个控制对象的预算校验结果
 */
public class BudgetValidateBean {

    // 是否受预算控制
    private boolean budgetCtrl;

    // 超预算强控
    private boolean strongControl;

    // 超预算弱控（提醒）
    private boolean weakControl;

    // 提示信息
    private String resultMsg;

    public boolean isBudgetCtrl() {
        return budgetCtrl;
    }

    public void setBudgetCtrl(boolean budgetCtrl) {
        this.budgetCtrl = budgetCtrl;
    }

    public boolean isStrongControl() {
        return strongControl;
    }

    public void setStrongControl(boolean strongControl) {
        this.strongControl = strongControl;
    }

    public boolean isWeakControl() {
        return weakControl;
    }

    public void setWeakControl(boolean weakControl) {
        this.weakControl = weakControl;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }
}

/*
 * Bill-level outcome of a budget check. In the tests, strong control sets outOfControl and weak
 * control sets outOfRemind. Each message in msg ends with \r\n, and msg stays null when no
 * registration applies to the bill.
 */
package kd.pmgt.pmbs.common.utils.budget;

/**
 * 单据的预算校验结果
 */
public class BudgetValidateResult {

    // 超预算强控
    private boolean outOfControl;

    // 超预算提醒
    private boolean outOfRemind;

    // 提示信息
    private String msg;

    public boolean isOutOfControl() {
        return outOfControl;
    }

    public void setOutOfControl(boolean outOfControl) {
        this.outOfControl = outOfControl;
    }

    public boolean isOutOfRemind() {
        return outOfRemind;
    }

    public void setOutOfRemind(boolean outOfRemind) {
        this.outOfRemind = outOfRemind;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}

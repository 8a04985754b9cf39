/*
 * Evaluates a bill's entry condition for budget registration. It reads an expression out of a JSON
 * object and runs it with JEXL. In the context, variables are the bill's fields and bare function
 * calls land on BillContext's own methods.
 */
package kd.pmgt.pmbs.business.budget;

import com.alibaba.fastjson.JSON;

import java.util.HashSet;
import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 预算注册准入条件的计算
 */
public class ProjectCloudFunctionHelper {

    /**
     * Built once and shared. The restricted permissions are widened to this package and the
     * dynamic entity package, so expressions can call BillContext methods and read DynamicObject
     * properties.
     */
    private static final JexlEngine ENGINE = new JexlBuilder()
            .permissions(JexlPermissions.RESTRICTED.compose("kd.pmgt.pmbs.business.budget.*", "kd.bos.dataentity.entity.*"))
            .create();

    /**
     * 准入条件为 {"expression": "..."}：单据字段上的表达式，如 billstatus == 'C'，引用字段可取其属性，
     * 如 project.name；GetSrcEntityNumber() 为单据源单的实体标识。
     * @return 条件是否成立
     */
    public Boolean checkFunctionCondition(String formulaJson, DynamicObject bill) {
        String expression = JSON.parseObject(formulaJson).getString("expression");
        // Anything other than Boolean TRUE, including null or a non-boolean value, gives false.
        return Boolean.TRUE.equals(ENGINE.createExpression(expression).evaluate(new BillContext(bill)));
    }

    /**
     * 以单据字段为变量、以自身方法为函数的计算上下文
     */
    public static class BillContext implements JexlContext, JexlContext.NamespaceResolver {

        private final DynamicObject bill;

        BillContext(DynamicObject bill) {
            this.bill = bill;
        }

        @Override
        public Object get(String name) {
            return bill.get(name);
        }

        @Override
        public void set(String name, Object value) {
            // Expressions cannot assign a variable; any assignment throws.
            throw new UnsupportedOperationException(name);
        }

        @Override
        public boolean has(String name) {
            // Every name counts as defined, so an unknown name is passed to bill.get rather than
            // failing as undefined in JEXL.
            return true;
        }

        @Override
        public Object resolveNamespace(String name) {
            // Only the empty namespace maps to this context, which lets GetSrcEntityNumber() be
            // called bare. Any prefixed namespace resolves to null.
            return name == null ? this : null;
        }

        /**
         * 源单实体标识，无源单时为空串
         */
        public String GetSrcEntityNumber() {
            // The bill's key is cast to Long. If several source entity types come back, the one
            // returned follows the map's key order.
            Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(
                    bill.getDataEntityType().getName(), new Long[]{(Long) bill.getPkValue()});
            return sourceBills.keySet().stream().findFirst().orElse("");
        }
    }
}

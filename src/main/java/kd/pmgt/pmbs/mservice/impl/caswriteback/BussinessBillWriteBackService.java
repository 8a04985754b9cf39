package kd.pmgt.pmbs.mservice.impl.caswriteback;

/**
 * 业务单据反写服务
 */
public interface BussinessBillWriteBackService {

    /**
     * 反写入口
     * @param params 单据反写参数列表，或退款反写参数
     */
    void execute(Object params);
}

/*
 * Identifies where a refund row came from: the source entity name, the source bill id and the ids
 * of its source rows, so one refund row can point at several rows of one source bill. Fields start
 * null and are stored as given.
 */
package kd.pmgt.pmbs.mservice.impl.paywriteback.base;

import java.util.List;

/**
 * 退款单据分录的源单信息
 */
public class SourceBillInfo {

    // 源单标识
    private String sourceEntity;

    // 源单ID
    private Long sourcePk;

    // 源单分录ID
    private List<Long> sourceEntryPks;

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public Long getSourcePk() {
        return sourcePk;
    }

    public void setSourcePk(Long sourcePk) {
        this.sourcePk = sourcePk;
    }

    public List<Long> getSourceEntryPks() {
        return sourceEntryPks;
    }

    public void setSourceEntryPks(List<Long> sourceEntryPks) {
        this.sourceEntryPks = sourceEntryPks;
    }
}

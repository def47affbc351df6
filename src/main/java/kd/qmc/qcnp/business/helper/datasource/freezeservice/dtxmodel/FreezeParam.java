/*
 * Carries freeze or unfreeze parameters, plan ids mapped to material-row ids, set through its one
 * setter.
 */
package kd.qmc.qcnp.business.helper.datasource.freezeservice.dtxmodel;

import java.util.List;
import java.util.Map;

/**
 * 描述：冻结/解冻参数，key：检验计划ID，value：物料分录ID
 */
public class FreezeParam {
    private Map<Long, List<Long>> freezeParamMap;

    public void setFreezeParamMap(Map<Long, List<Long>> freezeParamMap) {
        this.freezeParamMap = freezeParamMap;
    }
}

/*
 * Groups the rows of an inspection-result event payload by plan id into lists of material-row ids.
 */
package kd.qmc.qcnp.business.helper.datasource.freezeservice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述：检验结果事件参数
 */
public class InspectResultJsonHelper {

    /**
     * [{"srcbillid": 检验计划ID, "srcentryid": 物料分录ID}] 按检验计划分组
     */
    public static Map<Long, List<Long>> getParaMap(JSONArray rows) {
        Map<Long, List<Long>> paraMap = new HashMap<>(16);
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // Rows with the same srcbillid are appended in payload order, and repeated row ids are
            // kept. RESULT_SOURCE's single row gives {1=[101]}.
            paraMap.computeIfAbsent(row.getLong("srcbillid"), k -> new ArrayList<>()).add(row.getLong("srcentryid"));
        }
        return paraMap;
    }
}

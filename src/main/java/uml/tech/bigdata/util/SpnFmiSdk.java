/*
 * Downloads a JSON alarm-code table over HTTP when the object is built and keeps it in allSpnFmi,
 * keyed first by user code and then by spn_fmi key. The three-argument constructor also schedules
 * repeated downloads on a cron expression. Callers first get one user's table with getUserSpnFmi
 * and then pass it to getName, getLevel or getType. Each download replaces the whole reference, so
 * a reader holding an old table keeps a consistent view.
 */
package uml.tech.bigdata.util;

import cn.hutool.cron.CronUtil;
import cn.hutool.cron.task.Task;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class SpnFmiSdk implements Serializable {

    public Map<String, Map<String, String>> alarmMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * 每个用户都有一个单独的spn fmi
     * {"code": {
     *      "spn_fmi" : {
     *          "type" :
     *          "level" :
     *          "name" :
     *      }
     * }}
     */
    public volatile JSONObject allSpnFmi = new JSONObject();


    private Log log = LogFactory.get();

    private String url = "http://192.168.11.8/engine_alarm_code.json";

    public SpnFmiSdk() {
        log.info("初始化内部报警工具");
        init();
    }

    public SpnFmiSdk(String url) {
        this.url = url;
        log.info("初始化内部报警工具 {}", url);
        init();
    }

    public SpnFmiSdk(String url ,String cron) {
        this.url = url;
        log.info("初始化内部报警工具 {}", url);
        init();

        // Second matching is set only when this call starts the scheduler, so the cron string is
        // read with a leading seconds field; a scheduler started elsewhere keeps its own setting.
        if (!CronUtil.getScheduler().isStarted()) {
            CronUtil.setMatchSecond(true);
            CronUtil.start();
        }

        // Each firing re-runs init on the scheduler's thread and swaps in a new table.
        CronUtil.schedule(cron, (Task) () -> {
            log.info("更新配置信息");
            init();
        });
    }

    private void init() {
        String content = HttpUtil.get(this.url);
        // A response that is not a JSON object leaves the previous table in place; on the first
        // call that is the empty object, so every lookup returns null.
        if (JSONUtil.isTypeJSONObject(content)) {
            this.allSpnFmi = new JSONObject(content);
        }
    }

    /**
     * Returns null for an unknown user code; check it before calling the getters below, which read
     * from the table they are given.
     */
    public JSONObject getUserSpnFmi(String userCode) {
        return this.allSpnFmi.get(userCode, JSONObject.class);
    }

    /**
     * Returns null when spnFmi has no entry in this user's table.
     */
    public String getName(JSONObject userSpnFmi, String spnFmi) {
        JSONObject jsonObject = userSpnFmi.get(spnFmi, JSONObject.class);
        if (jsonObject != null) {
            return jsonObject.get("name", String.class);
        }
        return null;
    }

    public String getLevel(JSONObject userSpnFmi, String spnFmi) {
        JSONObject jsonObject = userSpnFmi.get(spnFmi, JSONObject.class);
        if (jsonObject != null) {
            return jsonObject.get("level", String.class);
        }
        return null;
    }

    public String getType(JSONObject userSpnFmi, String spnFmi) {
        JSONObject jsonObject = userSpnFmi.get(spnFmi, JSONObject.class);
        if (jsonObject != null) {
            return jsonObject.get("type", String.class);
        }
        return null;
    }
}

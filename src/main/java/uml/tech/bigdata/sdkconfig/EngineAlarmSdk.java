/*
 * Looks up an engine alarm's name and type per user code through the inherited spn/fmi dictionary.
 * It also maps alarm types to display names from a JSON document fetched over HTTP at construction
 * and again on every firing of the given cron pattern.
 */
package uml.tech.bigdata.sdkconfig;

import cn.hutool.cron.CronUtil;
import cn.hutool.cron.task.Task;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import uml.tech.bigdata.util.SpnFmiSdk;

/**
 * 发动机报警工具：按用户查 spn fmi 的名称、类型，以及报警类型名称
 */
public class EngineAlarmSdk extends SpnFmiSdk {

    /**
     * 报警类型名称，用户没有自己的名称时用 default
     * {"default": {"type": "name"}, "code": {"type": "name"}}
     */
    public volatile JSONObject allAlarmType = new JSONObject();

    private String alarmTypeUrl;

    public EngineAlarmSdk(String spnFmiUrl, String alarmTypeUrl, String cron) {
        super(spnFmiUrl, cron);
        this.alarmTypeUrl = alarmTypeUrl;
        // Loaded once right away so lookups work before the first cron run.
        initAlarmType();
        CronUtil.schedule(cron, (Task) this::initAlarmType);
    }

    private void initAlarmType() {
        String content = HttpUtil.get(this.alarmTypeUrl);
        // A response that is not a JSON object leaves the previous map in place instead of
        // clearing it.
        if (JSONUtil.isTypeJSONObject(content)) {
            // Assigning a new object to the volatile field lets readers see either the old map or
            // the new one whole.
            this.allAlarmType = new JSONObject(content);
        }
    }

    public String getName(String userCode, String spnFmi) {
        JSONObject userSpnFmi = getUserSpnFmi(userCode);
        return userSpnFmi == null ? null : getName(userSpnFmi, spnFmi);
    }

    public String getType(String userCode, String spnFmi) {
        JSONObject userSpnFmi = getUserSpnFmi(userCode);
        return userSpnFmi == null ? null : getType(userSpnFmi, spnFmi);
    }

    public String getTypeName(String userCode, String type) {
        // There is no fallback to default here: a user without its own entry gives null, and
        // callers use the one-argument form for the shared names.
        JSONObject userAlarmType = this.allAlarmType.getJSONObject(userCode);
        return userAlarmType == null ? null : userAlarmType.getStr(type);
    }

    public String getTypeName(String type) {
        return getTypeName("default", type);
    }
}

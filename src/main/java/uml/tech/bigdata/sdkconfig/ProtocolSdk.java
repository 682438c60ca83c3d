/*
 * Splits a dollar-separated message into four header fields and the KEY:VALUE pairs whose keys are
 * in a protocol dictionary. The dictionary is fetched as JSON from a URL at construction and
 * refetched by a cron task.
 */
package uml.tech.bigdata.sdkconfig;

import cn.hutool.core.util.StrUtil;
import cn.hutool.cron.CronUtil;
import cn.hutool.cron.task.Task;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 协议解析工具
 * 消息格式 PREFIX$流水号$did$命令$KEY:VALUE,KEY:VALUE,...
 */
public class ProtocolSdk implements Serializable {

    /**
     * 协议字典 {"协议key": "名称"}
     */
    public volatile JSONObject protocol = new JSONObject();

    private Log log = LogFactory.get();

    private String url;

    public ProtocolSdk(String url, String cron) {
        this.url = url;
        log.info("初始化协议工具 {}", url);
        init();

        // CronUtil is static, so the seconds-field setting and the scheduler are shared; the
        // scheduler is started only if no earlier instance started it.
        CronUtil.setMatchSecond(true);
        CronUtil.schedule(cron, (Task) this::init);
        if (!CronUtil.getScheduler().isStarted()) {
            CronUtil.start();
        }
    }

    private void init() {
        String content = HttpUtil.get(this.url);
        // A reply that is not a JSON object keeps the old dictionary.
        if (JSONUtil.isTypeJSONObject(content)) {
            this.protocol = new JSONObject(content);
        }
    }

    /**
     * @param message 原始消息
     * @return params0..params3(前缀、流水号、did、命令)、did 及字典中有的非空 KEY:VALUE，格式不对则为空
     */
    public Map<String, String> parseProtocolString(String message) {
        Map<String, String> map = new HashMap<>();
        String[] params = StrUtil.splitToArray(message, '$');
        // Exactly five parts are needed: "SUBMIT$t$DEV001$REALTIME" splits into four and gives an
        // empty map, as does a blank device part.
        if (params.length != 5 || StrUtil.isBlank(params[2])) {
            return map;
        }
        for (int i = 0; i < 4; i++) {
            map.put("params" + i, params[i]);
        }
        map.put("did", params[2]);
        for (String pair : StrUtil.split(params[4], ',')) {
            // The limit of 2 keeps later colons in the value, so "3014:12:30" gives "12:30". A
            // pair with no colon gives one part and is dropped, and "2602:" gives an empty value
            // that the blank check drops.
            String[] keyValue = pair.split(":", 2);
            if (keyValue.length == 2 && this.protocol.containsKey(keyValue[0]) && StrUtil.isNotBlank(keyValue[1])) {
                map.put(keyValue[0], keyValue[1]);
            }
        }
        return map;
    }
}

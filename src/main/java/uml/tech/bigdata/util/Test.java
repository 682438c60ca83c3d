/*
 * Loads application.properties, builds an EngineAlarmSdk from two configured URLs and a cron
 * string, and prints the name, type and type name for one sample user and code.
 */
package uml.tech.bigdata.util;

import cn.hutool.core.util.StrUtil;
import cn.hutool.setting.dialect.Props;

import uml.tech.bigdata.sdkconfig.EngineAlarmSdk;

public class Test {

    static Props props = new Props("application.properties");

    /**
     * Static fields initialise in order, so props must come first or these reads would hit null.
     */
    private static EngineAlarmSdk engineAlarmSdk = new EngineAlarmSdk(
                    props.getStr("config.spn_fmi.url"),
                    props.getStr("alarm.type.url"),
                    props.getStr("config.spn_fmi.cron")
            );

    public static void main(String[] args) {
        System.out.println(engineAlarmSdk.getName("208", "4356_24_2"));
        System.out.println(engineAlarmSdk.getType("208", "4356_24_2"));
        System.out.println(engineAlarmSdk.getTypeName("208", engineAlarmSdk.getType("208", "4356_24_2")));

        // When the user-specific type name is blank, fall back to the overload that takes only the
        // type.
        if (StrUtil.isBlank(engineAlarmSdk.getTypeName("208", engineAlarmSdk.getType("208", "4356_24_2")))) {
            System.out.println(engineAlarmSdk.getTypeName(engineAlarmSdk.getType("208", "4356_24_2")));
        }
    }
}

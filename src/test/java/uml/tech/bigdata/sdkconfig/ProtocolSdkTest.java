/*
 * Runs parseProtocolString against the dictionary at the URL set in application.properties, so the
 * expected maps depend on which keys that dictionary holds.
 */
package uml.tech.bigdata.sdkconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.hutool.core.map.MapUtil;
import cn.hutool.setting.dialect.Props;

import org.junit.Test;

public class ProtocolSdkTest {

    private static final Props props = new Props("application.properties");
    private static final ProtocolSdk protocolSdk = new ProtocolSdk(props.getStr("config.protocol.url"), props.getStr("config.protocol.cron"));

    @Test
    public void keepsHeaderAndTheDictionaryKeysWithValues() {
        // 9999 and the empty-valued 2602 are left out; the pipe in A1|A2 survives because only
        // commas split pairs.
        assertEquals(MapUtil.builder("params0", "SUBMIT").put("params1", "20240501120000").put("params2", "DEV001")
                        .put("params3", "REALTIME").put("did", "DEV001").put("3014", "20240501120000").put("2810", "A1|A2").build(),
                protocolSdk.parseProtocolString("SUBMIT$20240501120000$DEV001$REALTIME$3014:20240501120000,9999:x,2602:,2810:A1|A2"));
    }

    @Test
    public void givesNothingWithoutFiveFieldsAndADevice() {
        // Four parts, and then a blank device part, both give an empty map.
        assertTrue(protocolSdk.parseProtocolString("SUBMIT$20240501120000$DEV001$REALTIME").isEmpty());
        assertTrue(protocolSdk.parseProtocolString("SUBMIT$20240501120000$$REALTIME$3014:20240501120000").isEmpty());
    }
}

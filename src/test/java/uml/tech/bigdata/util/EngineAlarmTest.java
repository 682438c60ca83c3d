/*
 * Tests EngineAlarmSdk and SpnFmiSdk lookups against the dictionaries at the URLs in
 * application.properties, so each expected name and type depends on that data; it also checks what
 * the Test utility's main prints.
 */
package uml.tech.bigdata.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.hutool.json.JSONObject;
import cn.hutool.setting.dialect.Props;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import uml.tech.bigdata.sdkconfig.EngineAlarmSdk;

public class EngineAlarmTest {

    private static final Props props = new Props("application.properties");
    private static final EngineAlarmSdk engineAlarmSdk = new EngineAlarmSdk(
            props.getStr("config.spn_fmi.url"), props.getStr("alarm.type.url"), props.getStr("config.spn_fmi.cron"));

    @Test
    public void mainPrintsNameTypeAndUserTypeName() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output goes to a UTF-8 buffer so the Chinese names compare exactly; the finally block
        // restores System.out even if main throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            uml.tech.bigdata.util.Test.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // %n expects each of the three values on its own line with the platform line separator.
        assertEquals(String.format("尿素液位传感器故障%n2%n尾气后处理报警%n"), printed.toString("UTF-8"));
    }

    @Test
    public void fallsBackToTheGeneralTypeName() {
        String type = engineAlarmSdk.getType("208", "100_1_1");
        assertEquals("1", type);
        // User 208 has type 1 but no name of its own for it, so only the one-argument call, which
        // reads the default entry, finds a name.
        assertNull(engineAlarmSdk.getTypeName("208", type));
        assertEquals("发动机报警", engineAlarmSdk.getTypeName(type));
    }

    @Test
    public void unknownUserOrCodeGivesNull() {
        // Each miss gives null: an unknown user, an unknown code, and a user with no type names.
        assertNull(engineAlarmSdk.getName("999", "4356_24_2"));
        assertNull(engineAlarmSdk.getType("208", "1_1_1"));
        assertNull(engineAlarmSdk.getTypeName("999", "2"));
    }

    @Test
    public void spnFmiSdkReadsTheUsersDictionary() {
        // Built with the one-argument constructor, which takes no cron pattern.
        SpnFmiSdk spnFmiSdk = new SpnFmiSdk(props.getStr("config.spn_fmi.url"));
        JSONObject userSpnFmi = spnFmiSdk.getUserSpnFmi("209");
        assertEquals("尿素液位低", spnFmiSdk.getName(userSpnFmi, "4356_24_2"));
        assertEquals("2", spnFmiSdk.getLevel(userSpnFmi, "4356_24_2"));
        assertEquals("2", spnFmiSdk.getType(userSpnFmi, "4356_24_2"));
        assertNull(spnFmiSdk.getName(userSpnFmi, "100_1_1"));
    }
}

/*
 * Tests the MyBatis mappers against an in-memory H2 database in MySQL mode. Before each test a
 * session is opened and schema.sql builds the tables. One test inserts two alarms through
 * AlarmMapper and reads the columns back with plain JDBC; the other reads a VIN by device through
 * NrvpMapper.
 */
package uml.tech.bigdata.mapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.jdbc.ScriptRunner;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import uml.tech.bigdata.bean.AlarmBean;
import uml.tech.bigdata.nrvpMapper.NrvpMapper;

public class MapperTest {

    private SqlSession session;

    @Before
    public void openSessionOnSchema() throws Exception {
        // A named in-memory H2 database lasts while a connection to it is open, so closing the
        // session after each test drops it and the next test gets a fresh schema.
        Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(),
                new UnpooledDataSource("org.h2.Driver", "jdbc:h2:mem:alarm;MODE=MySQL", "sa", "")));
        configuration.addMapper(AlarmMapper.class);
        configuration.addMapper(NrvpMapper.class);
        // With auto-commit on, rows written through the mapper are visible to the plain JDBC reads
        // without a commit call.
        session = new SqlSessionFactoryBuilder().build(configuration).openSession(true);
        ScriptRunner scriptRunner = new ScriptRunner(session.getConnection());
        // A null log writer stops the runner from printing each statement.
        scriptRunner.setLogWriter(null);
        scriptRunner.runScript(Resources.getResourceAsReader("schema.sql"));
    }

    @After
    public void close() {
        session.close();
    }

    @Test
    public void insertsAlarmRows() throws Exception {
        AlarmBean ended = alarm("A2", "20240501120000", 116.3, 39.9);
        ended.setEndTime("20240501120100");
        ended.setEndLon(116.4);
        ended.setEndLat(39.8);
        // The mapper returns the number of inserted rows, 2 for this list; A1 is still open with
        // no end values, while A2 has ended.
        assertEquals(2, session.getMapper(AlarmMapper.class).insertAlarmData(Arrays.asList(alarm("A1", "20240501120000", 116.3, 39.9), ended)));

        try (Statement statement = session.getConnection().createStatement();
             ResultSet rows = statement.executeQuery("SELECT code, did, user_code, start_time, end_time, start_lon, start_lat, end_lon, end_lat FROM alarm_data ORDER BY id")) {
            StringBuilder read = new StringBuilder();
            while (rows.next()) {
                // getString gives null for SQL NULL and append writes it as "null", so open alarm
                // A1 reads "... 116.3 39.9 null null".
                for (int i = 1; i <= 9; i++) {
                    read.append(rows.getString(i)).append(i < 9 ? " " : "\n");
                }
            }
            assertEquals("A1 DEV001 208 20240501120000 null 116.3 39.9 null null\n"
                    + "A2 DEV001 208 20240501120000 20240501120100 116.3 39.9 116.4 39.8\n", read.toString());
        }
    }

    @Test
    public void selectsTheVinOfADevice() throws Exception {
        try (Statement statement = session.getConnection().createStatement()) {
            // The row is inserted with plain SQL because this test uses NrvpMapper only for
            // reading.
            statement.execute("INSERT INTO nrvp_vehicle (did, vin) VALUES ('DEV001', 'LFV2A21K0A3000001')");
        }
        NrvpMapper nrvpMapper = session.getMapper(NrvpMapper.class);
        assertEquals("LFV2A21K0A3000001", nrvpMapper.selectVinByDid("DEV001"));
        // A device with no row gives null, not an exception.
        assertNull(nrvpMapper.selectVinByDid("DEV404"));
    }

    /**
     * Fills the fields both rows share: device DEV001, user 208 and the start point; the end
     * fields stay null.
     */
    private AlarmBean alarm(String code, String startTime, double lon, double lat) {
        AlarmBean alarm = new AlarmBean();
        alarm.setCode(code);
        alarm.setDid("DEV001");
        alarm.setUserCode("208");
        alarm.setStartTime(startTime);
        alarm.setStartLon(lon);
        alarm.setStartLat(lat);
        return alarm;
    }
}

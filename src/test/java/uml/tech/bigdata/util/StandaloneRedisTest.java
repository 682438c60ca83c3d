/*
 * Writes one field into a Redis hash through a StandaloneRedis template on local port 6379 and
 * reads the whole hash back.
 */
package uml.tech.bigdata.util;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

public class StandaloneRedisTest {

    @Test
    public void writesAndReadsAHash() {
        StringRedisTemplateExt redis = new StandaloneRedis().standalone("127.0.0.1", 6379, 1, null);
        // Deleting first means entries returns only this field, even if an earlier run left
        // others.
        redis.delete("agri:test");
        redis.opsForHash().put("agri:test", "A1", "1_20240501120000_116.3_39.9");
        assertEquals(Collections.singletonMap("A1", "1_20240501120000_116.3_39.9"), redis.opsForHash().entries("agri:test"));
    }
}

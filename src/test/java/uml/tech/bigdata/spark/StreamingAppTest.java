/*
 * Drives StreamingApp end to end. It starts the app on a local Spark master in a background thread
 * and feeds protocol messages to the input Kafka topic. It waits until the group's offsets reach
 * the topic end, then checks the open alarms kept in a Redis hash per device and the records
 * published to GENERAL_MSG. The first round opens alarms and the second ends some of them. The
 * Kafka, ZooKeeper, Redis and dictionary services named in application.properties must be
 * reachable.
 */
package uml.tech.bigdata.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.setting.dialect.Props;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import kafka.producer.org.apache.kafka.clients.consumer.ConsumerRecord;
import kafka.producer.org.apache.kafka.clients.consumer.KafkaConsumer;
import kafka.producer.org.apache.kafka.clients.producer.KafkaProducer;
import kafka.producer.org.apache.kafka.clients.producer.ProducerRecord;
import kafka.producer.org.apache.kafka.common.TopicPartition;
import kafka.producer.org.apache.kafka.common.serialization.StringDeserializer;
import kafka.producer.org.apache.kafka.common.serialization.StringSerializer;

import org.apache.spark.streaming.StreamingContext;
import org.junit.Test;

public class StreamingAppTest {

    private static final Props props = new Props("application.properties");
    private static final String DEV_A = "TEST_DEV_A";
    private static final String DEV_B = "TEST_DEV_B";
    /**
     * The alarm code that device B is expected to hold after it reports 4353:1.
     */
    private static final String TERMINAL_REMOVED = "EC00000000O17000101";

    /**
     * The consumer has no group id, so it reads by manual assignment and commits nothing.
     */
    private final Map<String, Object> kafkaConfig = Collections.singletonMap("bootstrap.servers", props.getStr("kafka"));
    private final KafkaProducer<String, String> producer = new KafkaProducer<>(kafkaConfig, new StringSerializer(), new StringSerializer());
    private final KafkaConsumer<String, String> consumer = new KafkaConsumer<>(kafkaConfig, new StringDeserializer(), new StringDeserializer());

    @Test
    public void alarmsStartAndEndOnGeneralMsgWhileRedisHoldsTheOpenOnes() throws Exception {
        TopicPartition generalMsg = new TopicPartition("GENERAL_MSG", 0);
        consumer.assign(Collections.singletonList(generalMsg));
        consumer.seekToEnd(Collections.singletonList(generalMsg));
        // seekToEnd is evaluated lazily; position forces it now, so only records published after
        // this point are read.
        consumer.position(generalMsg);
        // Clears open alarms left by earlier runs so the key sets checked below start from
        // nothing.
        StreamingApp.stringRedisTemplateExt.delete(Arrays.asList(key(DEV_A), key(DEV_B)));

        // spark.* system properties are read as defaults by a SparkConf that loads them, giving a
        // local run with two threads and no UI.
        System.setProperty("spark.master", "local[2]");
        System.setProperty("spark.app.name", "StreamingAppTest");
        System.setProperty("spark.ui.enabled", "false");
        // main blocks while streaming runs, so it runs on its own thread; the Future is joined at
        // the end so any exception from main fails the test.
        Future<?> app = Executors.newSingleThreadExecutor().submit(() -> {
            StreamingApp.main(new String[]{"1000", "2"});
            return null;
        });
        // Messages are sent only after a streaming context is active.
        waitFor(() -> StreamingContext.getActive().isDefined());

        // B's LOGIN message and the one without 3014 are left out
        send(DEV_A, "20240501120000", "REALTIME", "3014:20240501120000,2602:116.3,2603:39.9,3003:208,2810:A1|A2,5176:4356_24_2");
        send(DEV_B, "20240501120000", "REALTIME", "3014:20240501120000,2602:117.1,2603:40.1,3003:209,4353:1");
        send(DEV_B, "20240501120001", "LOGIN", "3014:20240501120001,2602:117.1,2603:40.1,3003:209,2810:B1");
        send(DEV_B, "20240501120002", "REALTIME", "2602:117.1,2603:40.1,3003:209,2810:B2");
        awaitBatch();
        Map<Object, Object> alarmsA = alarms(DEV_A);
        // A's three codes come from 2810, split on the pipe, and from 5176, while B's messages
        // give only the one code.
        assertEquals(new HashSet<>(Arrays.asList("A1", "A2", "4356_24_2")), alarmsA.keySet());
        // Each hash value ends with _startTime_lon_lat, taken from the opening message.
        assertTrue(alarmsA.get("A1").toString().endsWith("_20240501120000_116.3_39.9"));
        assertEquals(Collections.singleton(TERMINAL_REMOVED), alarms(DEV_B).keySet());
        // received sorts its lines, so this order is alphabetical, not arrival order; every start
        // record here carries 5_1 and null end fields.
        assertEquals(Arrays.asList(
                "5_1 4356_24_2 TEST_DEV_A 208 20240501120000 null 116.3 39.9 null null",
                "5_1 A1 TEST_DEV_A 208 20240501120000 null 116.3 39.9 null null",
                "5_1 A2 TEST_DEV_A 208 20240501120000 null 116.3 39.9 null null",
                "5_1 EC00000000O17000101 TEST_DEV_B 209 20240501120000 null 117.1 40.1 null null"), received(4));

        // A1 goes on; the messages after it end nothing: not REALTIME, no 3014, 5298 not 1, gps time before its start;
        // B's terminal removal goes on without 4353 and ends with 4353 other than 1
        send(DEV_A, "20240501120100", "REALTIME", "3014:20240501120100,2602:116.4,2603:39.8,3003:208,2810:A1");
        send(DEV_A, "20240501120200", "LOGIN", "3014:20240501120200,2602:116.4,2603:39.8,3003:208");
        send(DEV_A, "20240501120300", "REALTIME", "2602:116.4,2603:39.8,3003:208");
        send(DEV_A, "20240501120400", "REALTIME", "3014:20240501120400,2602:116.4,2603:39.8,3003:208,5298:0");
        send(DEV_A, "20240501120500", "REALTIME", "3014:20240501115900,2602:116.4,2603:39.8,3003:208");
        send(DEV_B, "20240501120050", "REALTIME", "3014:20240501120050,2602:117.2,2603:40.2,3003:209");
        send(DEV_B, "20240501120100", "REALTIME", "3014:20240501120100,2602:117.2,2603:40.2,3003:209,4353:0");
        awaitBatch();
        // A1's hash value is the one stored in the first round, so later sightings do not
        // overwrite its start data; A2 and 4356_24_2 are gone.
        assertEquals(Collections.singletonMap("A1", alarmsA.get("A1")), alarms(DEV_A));
        assertTrue(alarms(DEV_B).isEmpty());
        // Ended records carry 5_2 and take their end time and point from the first REALTIME
        // message that lacks the code: 20240501120100 at 116.4/39.8 for A, and the 4353:0 message
        // at 117.2/40.2 for B.
        assertEquals(Arrays.asList(
                "5_2 4356_24_2 TEST_DEV_A 208 20240501120000 20240501120100 116.3 39.9 116.4 39.8",
                "5_2 A2 TEST_DEV_A 208 20240501120000 20240501120100 116.3 39.9 116.4 39.8",
                "5_2 EC00000000O17000101 TEST_DEV_B 209 20240501120000 20240501120100 117.1 40.1 117.2 40.2"), received(3));

        // stop(true, false) also stops the SparkContext without waiting for queued batches, which
        // lets main return so app.get() completes.
        StreamingContext.getActive().get().stop(true, false);
        app.get();
    }

    private void send(String did, String serial, String command, String values) throws Exception {
        String message = StrUtil.format("SUBMIT${}${}${}${}", serial, did, command, values);
        // get() waits for the broker's acknowledgement so every message is written before
        // awaitBatch compares offsets.
        producer.send(new ProducerRecord<>(props.getStr("kafka.topic"), message)).get();
    }

    /** the batches up to the last message sent are done once the group's offsets reach the end */
    private void awaitBatch() throws InterruptedException {
        // The maps are compared per partition, so the wait ends only when each partition's group
        // offset equals its latest offset.
        waitFor(() -> StreamingApp.kafkaOffsetTool.getCurrentGroupOffset().equals(StreamingApp.kafkaOffsetTool.getLatestOffset()));
    }

    private Map<Object, Object> alarms(String did) {
        // Each field is an alarm code and its value the stored start data.
        return StreamingApp.stringRedisTemplateExt.opsForHash().entries(key(did));
    }

    private String key(String did) {
        return "agri:alarm:" + did;
    }

    private List<String> received(int count) throws InterruptedException {
        List<String> messages = new ArrayList<>();
        // Stops at count records or after 30 s; a shortfall is not reported here but shows as a
        // shorter list in the caller's assertEquals.
        long end = System.currentTimeMillis() + 30000;
        while (messages.size() < count && System.currentTimeMillis() < end) {
            for (ConsumerRecord<String, String> record : consumer.poll(java.time.Duration.ofMillis(500))) {
                // Every record read in this window must carry key 5.
                assertEquals("5", record.key());
                JSONObject message = JSONUtil.parseObj(record.value());
                JSONObject data = message.getJSONObject("data");
                messages.add(StrUtil.join(" ", message.getStr("mType"), data.getStr("code"), data.getStr("did"), data.getStr("userCode"),
                        data.getStr("startTime"), data.getStr("endTime"), data.getStr("startLon"), data.getStr("startLat"),
                        data.getStr("endLon"), data.getStr("endLat")));
            }
        }
        // Sorted because records for different alarms arrive in no fixed order.
        Collections.sort(messages);
        return messages;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks every 200 ms and fails with "timed out" after 60 s.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }
}

/*
 * Spark Streaming job that reads protocol messages from Kafka, tracks each device's active alarm
 * codes in a Redis hash, and publishes alarm start and end events back to Kafka. Each batch,
 * mapFunc keeps valid realtime records as (did, JSON) pairs, reduceByKey gathers all records of a
 * did into one array, and the partition loop replays them in params1 order against that did's
 * stored alarms. Codes that disappear are ended through dealWithAlarm, which sends end messages at
 * once. After the replay the hash is rewritten and alarmStart sends start messages for new or
 * restarted codes. Kafka offsets are stored through kafkaOffsetTool only after a batch's partition
 * work has finished.
 */
package uml.tech.bigdata.spark;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.Snowflake;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;
import cn.hutool.setting.dialect.Props;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kafka.common.TopicAndPartition;
import kafka.producer.org.springframework.kafka.support.SendResult;
import kafka.producer.org.springframework.util.concurrent.ListenableFutureCallback;
import kafka.serializer.StringDecoder;

import org.apache.spark.SparkConf;
import org.apache.spark.TaskContext;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka.HasOffsetRanges;
import org.apache.spark.streaming.kafka.KafkaUtils;
import org.apache.spark.streaming.kafka.OffsetRange;
import org.springframework.data.redis.core.HashOperations;

import scala.Tuple2;

import sunyu.toolkit.kafka.offset.KafkaOffsetTool;
import sunyu.toolkit.kafka.producer.KafkaProducerTool;

import uml.tech.bigdata.bean.AlarmInfo;
import uml.tech.bigdata.bean.AlarmMessage;
import uml.tech.bigdata.sdkconfig.ProtocolSdk;
import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

/**
 * @description: 报警
 */
public class StreamingApp {

    static Log log = LogFactory.get();
    /**
     * Static fields are initialised once per JVM when the class loads, so executor JVMs running
     * the partition code build their own Redis client and producer from application.properties.
     */
    static Props props = new Props("application.properties");
    /**
     * Used on the driver to pick start offsets and, after each batch, to store how far each
     * partition was consumed.
     */
    static KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(
            props.getStr("zookeeper")
            , props.getStr("kafka")
            , props.getStr("kafka.topic")
            , props.getStr("kafka.group")
    );
    private static ProtocolSdk protocolSdk = new ProtocolSdk(props.getStr("config.protocol.url"), props.getStr("config.protocol.cron"));
    public static KafkaProducerTool kafkaProducerTool = new KafkaProducerTool(props.getStr("kafka"));
    public static StringRedisTemplateExt stringRedisTemplateExt = new RedisSDK().cluster(
            props.getStr("spring.redis.cluster.nodes")
    );

    //通用格式
    private static final String SEND_TOPIC = "GENERAL_MSG";
    //终端移除报警的erroid
    private static final String TERMINAL_REMOVE_ALARM_CODE = "EC00000000O17000101";
    /**
     * All alarm messages share key 5; mType 5_1 marks a start and 5_2 an end.
     */
    private static final String ALARM_MSG_KEY = "5";
    private static final String ALARM_START_MSG_TYPE = "5_1";
    private static final String ALARM_END_MSG_TYPE = "5_2";


    /**
     * Arguments are batch length in milliseconds, reduce partition count and offset mode; with
     * none, the job runs locally with 10000, 1 and last.
     */
    public static void main(String[] args) throws InterruptedException {
        System.out.println("参数：" + props);
        SparkConf sparkConf = new SparkConf();
        long durations = 10000L;//10秒
        int numPartitions = 1;
        String offsetType = "last";
        // Any argument skips the local setup below, so app name and master are not set here.
        if (args != null && args.length >= 1) {
            durations = Long.parseLong(args[0]);
            if (args.length >= 2) {
                numPartitions = Integer.parseInt(args[1]);
            }
            if (args.length >= 3) {
                offsetType = args[2];
            }
        } else {
            sparkConf.setAppName("SparkStreamingDemo").setMaster("local[1]");
            // With the default 10000 ms batch this admits at most 10 × 10 = 100 records per Kafka
            // partition per batch.
            sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "10"); //控制流数据流入速度=上面设置的durations*这里每秒拉取的条数
        }
        System.out.println("窗口周期：" + durations);
        System.out.println("kafka消费顺序：" + offsetType);


        Map<TopicAndPartition, Long> consumerOffsets = null;
        // last skips the backlog, first replays from the earliest retained offset, and any other
        // value resumes from the group's stored offsets after passing them through
        // fixToopicAndPartitionOffsets.
        if (offsetType.equals("last")) {
            consumerOffsets = kafkaOffsetTool.getLatestOffset();
        } else if (offsetType.equals("first")) {
            consumerOffsets = kafkaOffsetTool.getEarliestOffset();
        } else {
            consumerOffsets = kafkaOffsetTool.getCurrentGroupOffset();
            kafkaOffsetTool.fixToopicAndPartitionOffsets(consumerOffsets);
        }

        JavaStreamingContext jsc = new JavaStreamingContext(sparkConf, Durations.milliseconds(durations));


        Map<String, String> kafkaParams = new HashMap<>();
        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        kafkaParams.put("group.id", props.getStr("kafka.group"));
        System.out.println("kafka参数：" + kafkaParams);


        // Copied into an effectively final local so the lambda below can capture it.
        int finalNumPartitions = numPartitions;
        // The handler keeps only each record's message string. Per batch, mapFunc yields (did,
        // one-element array) or null, nulls are dropped, and reduceByKey concatenates the arrays
        // so each did appears once, with all its records, in one of finalNumPartitions partitions.
        KafkaUtils.<String, String, StringDecoder, StringDecoder, String>createDirectStream(
                jsc,
                String.class,
                String.class,
                StringDecoder.class,
                StringDecoder.class,
                String.class,
                kafkaParams, consumerOffsets, msg -> msg.message()
        ).foreachRDD(rdd -> {

            //处理当前rdd逻辑

            rdd.mapToPair(StreamingApp::mapFunc)
                    .filter(Objects::nonNull)
                    .reduceByKey((left, right) -> ArrayUtil.addAll(left, right), finalNumPartitions)
                    .foreachPartition(partitionData -> {

                        int partitionId = TaskContext.get().partitionId();
                        // Worker id 1 and partitionId % 32 as the second argument keep it within
                        // 0–31; partition 35 gives 3.
                        Snowflake snowflake = IdUtil.getSnowflake(1, partitionId % 32);

                        HashOperations<String, Object, Object> hash = stringRedisTemplateExt.opsForHash();


                        List<Map<String, Object>> sendList = new ArrayList<>();

                        // Each element is one did with every JSON record it sent in this batch.
                        partitionData.forEachRemaining(iter -> {
                            //当前报警信息
                            String did = iter._1;
                            // One Redis hash per did maps alarm code to id_gpsTime_lon_lat;
                            // currAlarms is edited locally and only written back after the replay.
                            String key = StrUtil.format("agri:alarm:{}", did);
                            Map<Object, Object> currAlarms = hash.entries(key);
                            //报警是否有变化 key=errorId value=id_gpsTime_lon_lat 两条记录直接比较 不相等则有变化
                            Map<Object, Object> lastAlarms = MapUtil.newHashMap();
                            // Snapshot of the state before this batch, so alarmStart can tell
                            // which entries are new or were replaced.
                            lastAlarms.putAll(currAlarms);
                            //最终要删除的的报警信息
                            Map<Object, Object> finishedAlarms = MapUtil.newHashMap();

                            // Records are replayed sorted by the params1 string, compared as text,
                            // not as numbers.
                            List<String> list = CollUtil.newArrayList(iter._2);
                            // One-element holder so the lambda can keep the latest 3003 value for
                            // use after the loop.
                            String[] userCode = new String[1];
                            //怕有逆向流水 按照生成时间排序
                            list.stream().map(s -> JSONUtil.toBean(s, Map.class)).sorted(Comparator.comparing(o -> o.get("params1").toString())).forEach(map -> {

                                // Every active code starts as a candidate to end; codes seen again
                                // in this record are removed below, and whatever remains is ended.
                                finishedAlarms.putAll(currAlarms);
                                Object alarms = map.get("2810");
                                Object spnFmi = map.get("5176");
                                String gpsTime = map.get("3014").toString();
                                Object lon = map.get("2602");
                                Object lat = map.get("2603");
                                userCode[0] = map.get("3003").toString();

                                // Codes from 2810 and 5176 are joined with |, split apart again
                                // later: 2810 A and 5176 B give A|B, while a blank 2810 gives just
                                // B.
                                if (alarms == null || (StrUtil.isBlank(alarms.toString()))) {
                                    alarms = spnFmi;
                                } else {
                                    if (spnFmi != null && StrUtil.isNotBlank(spnFmi.toString())) {
                                        alarms = alarms + "|" + spnFmi;
                                    }
                                }

                                // 4353 equal to 1 adds TERMINAL_REMOVE_ALARM_CODE; present with
                                // another value, the code is left out and ends; absent, an already
                                // active code is carried over and stays open.
                                if (map.containsKey("4353")) {
                                    String terminalRemoveAlarm = map.get("4353").toString();

                                    //有值 且==1,code放入集合
                                    if (StrUtil.isNotBlank(terminalRemoveAlarm)) {
                                        if (terminalRemoveAlarm.equals("1")) {
                                            if (alarms == null || (StrUtil.isBlank(alarms.toString()))) {
                                                alarms = TERMINAL_REMOVE_ALARM_CODE;
                                            } else {
                                                alarms = alarms + "|" + TERMINAL_REMOVE_ALARM_CODE;
                                            }
                                        }

                                    }
                                } else {
                                    //该条报警之前已报警
                                    if (currAlarms.containsKey(TERMINAL_REMOVE_ALARM_CODE)) {

                                        if (alarms == null || (StrUtil.isBlank(alarms.toString()))) {
                                            alarms = TERMINAL_REMOVE_ALARM_CODE;
                                        } else {
                                            alarms = alarms + "|" + TERMINAL_REMOVE_ALARM_CODE;
                                        }

                                    }
                                }


                                // With active codes, a record carrying no codes ends all of them
                                // at once; otherwise new codes get an entry and repeated ones
                                // leave finishedAlarms.
                                if (MapUtil.isNotEmpty(currAlarms)) {
                                    if (alarms == null || (StrUtil.isBlank(alarms.toString()))) {
                                        // finishedAlarms was just filled from the non-empty
                                        // currAlarms, and dealWithAlarm clears it, so the check
                                        // after this branch then does nothing.
                                        if (!finishedAlarms.isEmpty()) {
                                            dealWithAlarm(did, gpsTime, lon, lat, currAlarms, finishedAlarms, userCode[0]);
                                        }
                                    } else {

                                        if (alarms != null && StrUtil.isNotBlank(alarms.toString())) {
                                            String[] split = alarms.toString().split("\\|");
                                            for (String s : split) {
                                                if (!currAlarms.containsKey(s)) {
                                                    // A fresh Snowflake id makes each value unique, so a
                                                    // code that ends and reopens gets a different value
                                                    // even at the same time and place.
                                                    long id = snowflake.nextId();
                                                    String value = StrUtil.format("{}_{}_{}_{}", id, gpsTime, lon, lat);
                                                    currAlarms.put(s, value);
                                                } else {
                                                    finishedAlarms.remove(s);
                                                }
                                            }
                                        }

                                    }

                                } else {
                                    // No active codes yet: every code in the record opens, and
                                    // finishedAlarms stays empty because it was filled from an
                                    // empty map.
                                    if (alarms != null && StrUtil.isNotBlank(alarms.toString())) {
                                        String[] split = alarms.toString().split("\\|");
                                        for (String s : split) {
                                            long id = snowflake.nextId();
                                            String value = StrUtil.format("{}_{}_{}_{}", id, gpsTime, lon, lat);
                                            currAlarms.put(s, value);
                                        }
                                    }
                                }

                                // Active codes absent from this record are passed on to be ended.
                                if (CollUtil.isNotEmpty(finishedAlarms)) {
                                    dealWithAlarm(did, gpsTime, lon, lat, currAlarms, finishedAlarms, userCode[0]);
                                }
                            });
                            //清空
                            stringRedisTemplateExt.delete(key);
                            // Deleting and rewriting the hash drops codes that ended; if nothing
                            // stays active, the key is simply gone.
                            if (MapUtil.isNotEmpty(currAlarms)) {
                                currAlarms.forEach((k, v) -> hash.put(key, k, v));

                                // Runs only after the replay, so within a batch this did's end
                                // messages go out before its start messages, and userCode is the
                                // value from the last record.
                                alarmStart(did, lastAlarms, currAlarms, userCode[0]);
                            }

                        });

                    });


            // Offsets are written only after foreachPartition finished the whole batch, so a
            // failed batch does not advance them. The cast works because rdd is the stream's own
            // RDD, not a transformed one.
            for (OffsetRange offsetRange : ((HasOffsetRanges) rdd.rdd()).offsetRanges()) {
                kafkaOffsetTool.writeOffset(offsetRange.topic(), offsetRange.partition(), offsetRange.untilOffset());
            }

        });


        //启动SparkStreaming作业
        jsc.start();
        // Blocks until the streaming context stops; close runs only after that.
        jsc.awaitTermination();
        jsc.close();
    }


    /**
     * 推送到kafka
     *
     * @param message
     */
    private static void sendMessage(AlarmMessage message) {
        // Serialises the whole message to JSON and sends it to GENERAL_MSG under key 5.
        sendKafka(SEND_TOPIC, ALARM_MSG_KEY, JSONUtil.toJsonStr(message));
    }


    /**
     * @param topic:   主题
     * @param key:     key
     * @param content: 信息
     * @description 发送kafka消息
     */
    private static void sendKafka(String topic, String key, String content) {
        // Sending is asynchronous: a failure is only logged with topic, key and content, with no
        // retry here, and success is ignored.
        kafkaProducerTool.send(topic, key, content, new ListenableFutureCallback<SendResult<String, String>>() {
            @Override
            public void onFailure(Throwable throwable) {
                log.error(throwable, "发送kafka消息失败 topic:{} key:{} content:{}", topic, key, content);
            }

            @Override
            public void onSuccess(SendResult<String, String> stringStringSendResult) {

            }
        });
    }


    /**
     * 报警开始
     *
     * @param did
     * @param lastAlarms
     * @param currAlarms
     * @param userCode
     */
    private static void alarmStart(String did, Map<Object, Object> lastAlarms, Map<Object, Object> currAlarms, String userCode) {
        // A start message goes out for each code absent before the batch, or whose value changed
        // because it ended and reopened with a new id; unchanged codes send nothing.
        currAlarms.forEach((k, v) -> {
            if (!lastAlarms.containsKey(k)) {
                String code = k.toString();
                // For a stored value 7_G_116.4_39.9, split[1] is G (start time), split[2] 116.4
                // and split[3] 39.9; ts, by contrast, is the send time.
                String[] split = v.toString().split("_");

                //发送开始消息
                AlarmMessage message = new AlarmMessage();
                message.setTs(new DateTime().toString("yyyyMMddHHmmss"));
                message.setmType(ALARM_START_MSG_TYPE);
                AlarmInfo alarmInfo = new AlarmInfo();
                alarmInfo.setCode(code);
                alarmInfo.setDid(did);
                alarmInfo.setUserCode(userCode);
                //报警开始
                alarmInfo.setStartTime(split[1]);
                alarmInfo.setStartLon(Double.valueOf(split[2]));
                alarmInfo.setStartLat(Double.valueOf(split[3]));
                message.setData(alarmInfo);
                sendMessage(message);


            } else if (!lastAlarms.containsValue(v)) {
                String code = k.toString();
                String[] split = v.toString().split("_");

                //发送开始消息
                AlarmMessage message = new AlarmMessage();
                message.setTs(new DateTime().toString("yyyyMMddHHmmss"));
                message.setmType(ALARM_START_MSG_TYPE);
                AlarmInfo alarmInfo = new AlarmInfo();
                alarmInfo.setCode(code);
                alarmInfo.setDid(did);
                alarmInfo.setUserCode(userCode);
                //报警开始
                alarmInfo.setStartTime(split[1]);
                alarmInfo.setStartLon(Double.valueOf(split[2]));
                alarmInfo.setStartLat(Double.valueOf(split[3]));
                message.setData(alarmInfo);
                sendMessage(message);
            }
        });
    }


    /**
     * 处理结束的报警
     * 发送kafka消息
     * 从当前报警中移除已结束的报警
     *
     * @param did
     * @param gpsTime
     * @param lon
     * @param lat
     * @param currAlarms
     * @param finishedAlarms
     */
    private static void dealWithAlarm(String did, String gpsTime, Object lon, Object lat, Map<Object, Object> currAlarms, Map<Object, Object> finishedAlarms, String userCode) {
        // Codes that fail the time check are skipped and stay in currAlarms, so later records test
        // them again.
        finishedAlarms.forEach((k, v) -> {
            String code = k.toString();
            String[] split = v.toString().split("_");
            //判断该报警消息是否是逆向流水
            //如果gpsTime晚于报警开始时间则非逆向流水正常处理，否则什么都不做
            if (NumberUtil.isNumber(gpsTime)) {
                // Both values go through DateUtil.parse; equal times do not count as later, so the
                // code stays open.
                if (DateUtil.parse(gpsTime).isAfter(DateUtil.parse(split[1]))) {
                    //报警结束，发送采集时间到实体，并清空
                    AlarmMessage message = new AlarmMessage();
                    message.setTs(new DateTime().toString("yyyyMMddHHmmss"));
                    message.setmType(ALARM_END_MSG_TYPE);
                    AlarmInfo alarmInfo = new AlarmInfo();
                    alarmInfo.setCode(code);
                    alarmInfo.setDid(did);
                    //报警开始
                    alarmInfo.setStartTime(split[1]);
                    //报警结束
                    alarmInfo.setEndTime(gpsTime);

                    //报警开始经纬度
                    alarmInfo.setStartLon(Double.valueOf(split[2]));
                    alarmInfo.setStartLat(Double.valueOf(split[3]));
                    //报警结束经纬度
                    alarmInfo.setEndLon(Double.parseDouble(lon.toString()));
                    alarmInfo.setEndLat(Double.parseDouble(lat.toString()));
                    alarmInfo.setUserCode(userCode);
                    message.setData(alarmInfo);
                    sendMessage(message);
                    //报警结束
                    currAlarms.remove(k);
                }
            }

        });

        // Cleared so the caller's next record starts from an empty set and its post-branch check
        // skips a second call.
        finishedAlarms.clear();
    }


    /**
     * @param message 原始消息
     * @description 解析消息取出需要的字段
     */
    private static Tuple2<String, String[]> mapFunc(String message) {
        // Records missing 2602, 2603, did, 3014 or 3003, not tagged REALTIME in params3, or with
        // 5298 present and not 1, return null and are dropped by the filter after mapToPair.
        Map<String, String> map = protocolSdk.parseProtocolString(message);
        //字段不完整则不要
        if (MapUtil.isNotEmpty(map) && map.containsKey("2602") && map.containsKey("2603") && map.containsKey("did") && map.containsKey("3014") && map.containsKey("3003") && "REALTIME".equals(map.get("params3")) && map.getOrDefault("5298", "1").equals("1")) {
            //3014 出发时间
            //2602 经度
            //2603 纬度
            //2810 故障码
            //5176 故障码
            HashMap<String, String> valueMap = MapUtil.newHashMap();
            // Only the fields the replay reads are kept; absent ones such as 2810, 5176 or params1
            // are put as null.
            valueMap.put("3014", map.get("3014"));
            valueMap.put("2602", map.get("2602"));
            valueMap.put("2603", map.get("2603"));
            valueMap.put("2810", map.get("2810"));
            valueMap.put("5176", map.get("5176"));
            valueMap.put("params1", map.get("params1"));
            valueMap.put("3003", map.get("3003"));

            // Copied only when present, because the replay treats a missing 4353 differently from
            // any value.
            if (map.containsKey("4353")) {
                valueMap.put("4353", map.get("4353"));
            }
            String s = JSONUtil.toJsonStr(valueMap);
            // One-element array so reduceByKey can join records of the same did with
            // ArrayUtil.addAll.
            return new Tuple2<>(map.get("did"), new String[]{s});
        }
        return null;
    }
}

/*
 * getCurrentGroupOffset reads ZooKeeper only for partitions the broker reports and leaves out
 * those with no stored node; fixToopicAndPartitionOffsets clamps the given offsets in place into
 * each partition's earliest-to-latest range.
 */
package sunyu.toolkit.kafka.offset;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kafka.api.PartitionOffsetRequestInfo;
import kafka.common.TopicAndPartition;
import kafka.javaapi.OffsetRequest;
import kafka.javaapi.PartitionMetadata;
import kafka.javaapi.TopicMetadataRequest;
import kafka.javaapi.consumer.SimpleConsumer;
import kafka.utils.ZKStringSerializer$;
import kafka.utils.ZkUtils;

import org.I0Itec.zkclient.ZkClient;

import scala.Option;

/**
 * Stand-in for sunyu.toolkit's KafkaOffsetTool: partition offsets through Kafka 0.8's SimpleConsumer,
 * the group's offsets in ZooKeeper under /consumers/{group}/offsets/{topic}/{partition}.
 */
public class KafkaOffsetTool {

    private final String brokers;
    private final String topic;
    private final String group;
    private final ZkClient zkClient;

    public KafkaOffsetTool(String zookeeper, String brokers, String topic, String group) {
        this.brokers = brokers;
        this.topic = topic;
        this.group = group;
        this.zkClient = new ZkClient(zookeeper, 30000, 30000, ZKStringSerializer$.MODULE$);
    }

    public Map<TopicAndPartition, Long> getLatestOffset() {
        return getOffsets(kafka.api.OffsetRequest.LatestTime());
    }

    public Map<TopicAndPartition, Long> getEarliestOffset() {
        return getOffsets(kafka.api.OffsetRequest.EarliestTime());
    }

    public Map<TopicAndPartition, Long> getCurrentGroupOffset() {
        Map<TopicAndPartition, Long> offsets = new HashMap<>();
        for (TopicAndPartition topicAndPartition : getLatestOffset().keySet()) {
            Option<String> offset = ZkUtils.readDataMaybeNull(zkClient, offsetPath(topic, topicAndPartition.partition()))._1();
            if (offset.isDefined()) {
                offsets.put(topicAndPartition, Long.valueOf(offset.get()));
            }
        }
        return offsets;
    }

    public void fixToopicAndPartitionOffsets(Map<TopicAndPartition, Long> offsets) {
        Map<TopicAndPartition, Long> latest = getLatestOffset();
        getEarliestOffset().forEach((topicAndPartition, earliest) -> {
            Long offset = offsets.get(topicAndPartition);
            if (offset == null || offset < earliest) {
                offsets.put(topicAndPartition, earliest);
            } else if (offset > latest.get(topicAndPartition)) {
                offsets.put(topicAndPartition, latest.get(topicAndPartition));
            }
        });
    }

    public void writeOffset(String topic, int partition, long offset) {
        ZkUtils.updatePersistentPath(zkClient, offsetPath(topic, partition), String.valueOf(offset));
    }

    private String offsetPath(String topic, int partition) {
        return "/consumers/" + group + "/offsets/" + topic + "/" + partition;
    }

    private Map<TopicAndPartition, Long> getOffsets(long time) {
        Map<TopicAndPartition, Long> offsets = new HashMap<>();
        String[] broker = brokers.split(",")[0].split(":");
        SimpleConsumer metadataConsumer = new SimpleConsumer(broker[0], Integer.parseInt(broker[1]), 10000, 64 * 1024, group);
        try {
            for (PartitionMetadata partition : metadataConsumer.send(new TopicMetadataRequest(Collections.singletonList(topic))).topicsMetadata().get(0).partitionsMetadata()) {
                TopicAndPartition topicAndPartition = new TopicAndPartition(topic, partition.partitionId());
                SimpleConsumer consumer = new SimpleConsumer(partition.leader().host(), partition.leader().port(), 10000, 64 * 1024, group);
                try {
                    long[] found = consumer.getOffsetsBefore(new OffsetRequest(
                            Collections.singletonMap(topicAndPartition, new PartitionOffsetRequestInfo(time, 1)),
                            kafka.api.OffsetRequest.CurrentVersion(), group)).offsets(topic, partition.partitionId());
                    offsets.put(topicAndPartition, found[0]);
                } finally {
                    consumer.close();
                }
            }
        } finally {
            metadataConsumer.close();
        }
        return offsets;
    }
}

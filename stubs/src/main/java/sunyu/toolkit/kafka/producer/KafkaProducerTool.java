/*
 * Builds one KafkaTemplate with string serializers from the broker list; send does not wait and
 * passes each result to the given callback.
 */
package sunyu.toolkit.kafka.producer;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.SendResult;
import org.springframework.util.concurrent.ListenableFutureCallback;

/**
 * Stand-in for sunyu.toolkit's KafkaProducerTool: sends through spring-kafka's KafkaTemplate
 * (shaded under kafka.producer. by stubs/pom.xml).
 */
public class KafkaProducerTool {

    private final KafkaTemplate<String, String> kafkaTemplate;

    public KafkaProducerTool(String brokers) {
        Map<String, Object> config = new HashMap<>();
        config.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, brokers);
        config.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
        config.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
        kafkaTemplate = new KafkaTemplate<>(new DefaultKafkaProducerFactory<>(config));
    }

    public void send(String topic, String key, String value, ListenableFutureCallback<SendResult<String, String>> callback) {
        kafkaTemplate.send(topic, key, value).addCallback(callback);
    }
}

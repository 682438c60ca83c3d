/*
 * Envelope that StreamingApp serialises to JSON and sends to Kafka for alarm start and end events:
 * ts is the send time, mType the event type, data the alarm details.
 */
package uml.tech.bigdata.bean;

/**
 * @className: AlarmMessage
 * @description: 消息平台-存储的是司机报警和报警解除消息
 */
public class AlarmMessage {
    private String ts; //时间戳
    /**
     * Preset to 2 and g4; StreamingApp never calls these setters, so every message it sends
     * carries these defaults.
     */
    private Integer qos = 2; //无需解析
    private String pType = "g4";
    private String mType; //消息类型
    private AlarmInfo data;

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public Integer getQos() {
        return qos;
    }

    public void setQos(Integer qos) {
        this.qos = qos;
    }

    public String getpType() {
        return pType;
    }

    public void setpType(String pType) {
        this.pType = pType;
    }

    public String getmType() {
        return mType;
    }

    public void setmType(String mType) {
        this.mType = mType;
    }

    public AlarmInfo getData() {
        return data;
    }

    public void setData(AlarmInfo data) {
        this.data = data;
    }
}

package uml.tech.bigdata.bean;

/**
 * @className: BaseMessage
 * @description: 消息平台基础消息
 */
public class BaseMessage {

    /**
     * Same header fields as AlarmMessage, but with no defaults here.
     */
    private String ts; //时间戳
    private Integer qos; //无需解析
    private String pType;
    private String mType; //消息类型
}

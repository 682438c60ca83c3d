package uml.tech.bigdata.bean;

/**
 * @className: AlarmBean
 * @description: 报警入库记录
 */
public class AlarmBean extends AlarmInfo {
}

/*
 * Plain data holder for one alarm, with no logic: its code, device, user, start and end time, and
 * start and end coordinates, each with a getter and a setter. AlarmBean extends it unchanged for
 * the stored row.
 */
package uml.tech.bigdata.bean;

/**
 * @className: AlarmInfo
 * @description: 报警信息
 */
public class AlarmInfo {
    private String code; //报警码
    private String did; //设备号
    private String userCode; //用户编码
    /**
     * Times are kept as text, in the tests as 14 digits such as 20240501120000, and nothing here
     * parses or checks them.
     */
    private String startTime; //报警开始时间
    private String endTime; //报警结束时间
    /**
     * The coordinates are boxed Double so a missing value stays null; the end fields stay null
     * while an alarm is open, as the first row in MapperTest shows.
     */
    private Double startLon; //报警开始经度
    private Double startLat; //报警开始纬度
    private Double endLon; //报警结束经度
    private Double endLat; //报警结束纬度

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public Double getStartLon() {
        return startLon;
    }

    public void setStartLon(Double startLon) {
        this.startLon = startLon;
    }

    public Double getStartLat() {
        return startLat;
    }

    public void setStartLat(Double startLat) {
        this.startLat = startLat;
    }

    public Double getEndLon() {
        return endLon;
    }

    public void setEndLon(Double endLon) {
        this.endLon = endLon;
    }

    public Double getEndLat() {
        return endLat;
    }

    public void setEndLat(Double endLat) {
        this.endLat = endLat;
    }
}

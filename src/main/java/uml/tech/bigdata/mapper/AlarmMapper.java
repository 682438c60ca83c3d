/*
 * MyBatis mapper declaring a batch insert of AlarmBean rows, bound as the parameter named list.
 */
package uml.tech.bigdata.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

import uml.tech.bigdata.bean.AlarmBean;

@Component
public interface AlarmMapper {

     int insertAlarmData(@Param("list")List<AlarmBean> alarmBeans);

}

/*
 * MyBatis mapper with one query returning a String for a did.
 */
package uml.tech.bigdata.nrvpMapper;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

@Component
public interface NrvpMapper {


    String selectVinByDid( @Param("did")String did);
}

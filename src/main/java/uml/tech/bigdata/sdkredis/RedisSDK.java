/*
 * Builds a string-valued Redis template over a Lettuce connection to a cluster whose nodes are
 * given as comma-separated host:port text, such as "h1:7000,h2:7000".
 */
package uml.tech.bigdata.sdkredis;

import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;

import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

public class RedisSDK {
    Log log = LogFactory.get();

    public StringRedisTemplateExt cluster(String nodes) {
        RedisClusterConfiguration redisClusterConfiguration = new RedisClusterConfiguration(StrUtil.split(nodes, ','));

        //实例化 lettuce连接工厂
        LettuceConnectionFactory lettuceConnectionFactory = new LettuceConnectionFactory(redisClusterConfiguration);
        //初始化连接工厂
        lettuceConnectionFactory.afterPropertiesSet();

        StringRedisTemplateExt stringRedisTemplateExt = new StringRedisTemplateExt(lettuceConnectionFactory);
        log.info("创建cluster成功：nodes {}", nodes);
        return stringRedisTemplateExt;
    }
}

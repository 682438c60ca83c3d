/*
 * Builds a string-based Redis template for one standalone Redis server by putting host, port,
 * database index and password into a standalone configuration, wrapping it in an initialized
 * Lettuce connection factory, and giving that factory to the extended template.
 */
package uml.tech.bigdata.util;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;

import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

public class StandaloneRedis {
    Log log=LogFactory.get();
    /**
     * Each call creates its own connection factory and template, so repeated calls share no
     * connections.
     */
    public StringRedisTemplateExt standalone(String host, int port, int databaseIndex, String password){
        RedisStandaloneConfiguration redisStandaloneConfiguration = new RedisStandaloneConfiguration(host, port);
        redisStandaloneConfiguration.setDatabase(databaseIndex);
        redisStandaloneConfiguration.setPassword(password);

        //实例化 lettuce连接工厂
        LettuceConnectionFactory lettuceConnectionFactory = new LettuceConnectionFactory(redisStandaloneConfiguration);
        //初始化连接工厂
        lettuceConnectionFactory.afterPropertiesSet();

        StringRedisTemplateExt stringRedisTemplateExt=new StringRedisTemplateExt(lettuceConnectionFactory);
        // Only host, port and database index are logged, and the password is left out.
        log.info("创建standalone成功：host {} port {} databaseIndex {}", host,port,databaseIndex);
        return stringRedisTemplateExt;
    }
}

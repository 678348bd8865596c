/*
 * Publishes TranslateBean objects as JSON to a RabbitMQ queue. init copies the broker host, port,
 * credentials and queue name from Config into static fields, but only when the global
 * Google-translate switch is on. getConnection builds a new connection from those fields, and
 * sendMessage opens one connection per message, declares the queue, publishes and closes. init
 * must run before sendMessage; otherwise the fields keep their Java defaults (null and 0).
 */
package com.obvario.gms.service;

import com.obvario.gms.bean.TranslateBean;
import com.obvario.gms.conf.Config;
import com.obvario.gms.conf.ConfigGlobal;
import com.obvario.gms.utils.JsonUtil;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description : rabbitmq服务
 *
 */
public class RabbitMQService {
	private static final Logger logger= LoggerFactory.getLogger(RabbitMQService.class);
	
	//MQ地址
	private static String host;
	//端口
	private static int port;
	//用户名
	private static String username;
	//密码
	private static String password;
	// 队列名字
	private static  String queueName;
	
	/**
	 * @Description : 初始化MQ
	 */	
	public static void init(){
		// When the switch is off, the fields stay unset, so later sends cannot reach a broker.
		if (!ConfigGlobal.getConfigGlobal().isOpenGoogleTranslate()) {	
			return;
		}
		
		host=Config.getInstance().getRabbitMQInfo("host_ip");
		// Integer.parseInt throws NumberFormatException if the port entry is missing or not
		// numeric, which stops init here.
		port=Integer.parseInt(Config.getInstance().getRabbitMQInfo("host_port"));
		username=Config.getInstance().getRabbitMQInfo("user_name");
		password=Config.getInstance().getRabbitMQInfo("user_pwd");
		queueName=Config.getInstance().getRabbitMQInfo("queue_name");

		logger.info("rabbitMQ host="+host);
		logger.info("rabbitMQ port="+port);
		logger.info("rabbitMQ username="+username);
		// The password is masked, so it never reaches the log.
		logger.info("rabbitMQ password=******");
		logger.info("rabbitMQ QUEUE_NAME="+queueName);
		
        
	}
	
	/**
	 * @Description : 返回MQ连接
	 */	
    public static Connection getConnection() throws IOException, TimeoutException{
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(host);
        factory.setPort(port);
        factory.setUsername(username);
        factory.setPassword(password);
        return factory.newConnection();
    }

    /**
	 * @Description : 发送消息
	 */	
    public static void sendMessage(TranslateBean bean){
    	
    	String message=null;
    	// Try-with-resources closes the connection after the publish or after a failure, so each
    	// call opens and closes its own connection.
    	try (
    			Connection connection = getConnection();
                ){
    		Channel channel = connection.createChannel();
    		// The queue is declared non-durable, non-exclusive and not auto-deleted; redeclaring
    		// with the same arguments has no effect, so every send can safely repeat it.
    		channel.queueDeclare(queueName, false, false, false, null);
            message =  JsonUtil.TransToJson(bean);//json格式数据		  
            // The empty exchange name is the default exchange, which routes to the queue named by
            // the routing key.
            channel.basicPublish("", queueName, null, message.getBytes(StandardCharsets.UTF_8));
            logger.info("send rabbitMQ message success! message = " +message);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("send rabbitMQ message error! message = "+message+",exception:",e);
		}
    }


}

package cn.bravelix.redis.springboot;

/**
 * 订阅消息的消息处理类
 *
 * @param <T> 消息类型
 */
public interface SubscribeMessageHandler<T> {
    /**
     * Called on the thread blocked in subscribe, once per matching message.
     */
    public void handle(T msg);
}

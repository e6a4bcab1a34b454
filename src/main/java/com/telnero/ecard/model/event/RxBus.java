package com.telnero.ecard.model.event;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * RxJava2 Bus实现
 */
public class RxBus {

    // Subject(主题)
    private final Subject subject = PublishSubject.create().toSerialized();

    /**
     * private constructor
     */
    private RxBus() {

    }

    // 单例
    private static RxBus instance;

    /**
     * 获取实例
     *
     * @return bus instance
     */
    public static synchronized RxBus getInstance() {
        // The synchronized accessor keeps two threads from creating separate instances.
        if (instance == null) {
            instance = new RxBus();
        }
        return instance;
    }

    /**
     * 接收某类型事件
     *
     * @param type 事件类型（.class)
     * @param <T>  事件类型泛型确认
     * @return 观察者
     */
    public synchronized <T> Observable<T> ofType(Class<T> type) {
        // Filters by instanceof, so events of subclasses of type are delivered too.
        return subject.ofType(type);
    }

    /**
     * 发送事件
     *
     * @param o 事件内容
     */
    public void post(Object o) {
        // The serialized subject allows calls from several threads without locking here.
        // Subscribers see only events posted after they subscribed.
        subject.onNext(o);
    }

}

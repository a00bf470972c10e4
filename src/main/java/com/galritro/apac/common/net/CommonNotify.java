package com.galritro.apac.common.net;

/**
 * Holds the publisher that CommsThread hands out, for code without a CommsNotify of its own.
 */
public class CommonNotify {
    /**
     * Volatile, so a publisher set on one thread is seen on others. It is null until assigned.
     */
    public static volatile CommsPublisher publisher;

    public static CommsPublisher getPublisher() {
        return publisher;
    }
}

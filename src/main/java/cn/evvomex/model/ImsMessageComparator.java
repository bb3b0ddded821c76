/*
 * Orders messages oldest first by m_ulTime, using Long.compare so no subtraction overflow occurs.
 */
package cn.evvomex.model;

import java.util.Comparator;

/**
 * 消息按时间先后排序
 */
public class ImsMessageComparator implements Comparator<ImsMessage> {

    @Override
    public int compare(ImsMessage lhs, ImsMessage rhs) {
        return Long.compare(lhs.m_ulTime, rhs.m_ulTime);
    }
}

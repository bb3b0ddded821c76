/*
 * Stand-in for the Baidu location SDK (com.baidu.location, not served): the options of LocationClient.
 */
package com.baidu.location;

public class LocationClientOption {

    boolean needAddress;

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }
}

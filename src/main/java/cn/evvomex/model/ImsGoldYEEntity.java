/*
 * Gold coin balance reply: a quarter name, a coin name and a money amount, which default to empty
 * and zero.
 */
package cn.evvomex.model;

/**
 * 创业金币余额(服务包名称、金币名称、余额)
 */
public class ImsGoldYEEntity {

    public String CyqMainQuarterName = "";
    public String CyqMainName = "";
    public double Money = 0;
}

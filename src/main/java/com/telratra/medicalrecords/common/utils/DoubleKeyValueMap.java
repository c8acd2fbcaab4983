package com.telratra.medicalrecords.common.utils;

/**
 *
 * 关于双键的Map集合
 *
 */
public class DoubleKeyValueMap<K1, K2, V>  extends com.lidroid.xutils.util.DoubleKeyValueMap<K1, K2, V>{


}

/*
 * Callback that receives the finished result of an XML parse as an Object.
 */
package com.quadevik.utils.xml;

/**
 * XML解析器返回数据接口，请求数据的类需要实现此接口
 *
 *
 */
public interface IParser {

	public void parseFinish(Object o);
}

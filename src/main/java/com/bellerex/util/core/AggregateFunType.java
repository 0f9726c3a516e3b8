/*
 * Lists the aggregate functions a statistics item may apply, each with its lowercase function
 * name.
 */
package com.bellerex.util.core;

public enum AggregateFunType {//HQL聚合函数
	COUNT("count"),
	SUM("sum"),
	AVG("avg"),
	MAX("max"),
	MIN("min");

	private final String name;

	AggregateFunType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}

/*
 * Immutable description of one statistics column: the alias its result is selected as, the field
 * it aggregates and the aggregate function applied to that field.
 */
package com.bellerex.util.core;

public class StatisticsInfo {//统计项：别名、字段、聚合函数

	private final String name;
	private final String fieldName;
	private final AggregateFunType funType;

	public StatisticsInfo(String name, String fieldName, AggregateFunType funType) {
		this.name = name;
		this.fieldName = fieldName;
		this.funType = funType;
	}

	public String getName() {
		return name;
	}

	public String getFieldName() {
		return fieldName;
	}

	public AggregateFunType getFunType() {
		return funType;
	}
}

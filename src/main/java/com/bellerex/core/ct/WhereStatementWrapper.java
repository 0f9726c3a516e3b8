/*
 * Pairs a where clause that holds ? placeholders with its ordered parameter values, and can write
 * those values straight into the text.
 */
package com.bellerex.core.ct;

import java.util.List;

public class WhereStatementWrapper {//where语句及其?参数值

	private final String statement;
	private final List<Object> values;

	public WhereStatementWrapper(String statement, List<Object> values) {
		this.statement = statement;
		this.values = values;
	}

	public String getStatement() {
		return statement;
	}

	public List<Object> getValues() {
		return values;
	}

	/**
	 * 将参数值依次代入?，文本加单引号并转义内部单引号，数字与布尔值原样
	 * @return
	 */
	public String getStatementByJoinStr() {
		StringBuilder sql = new StringBuilder();
		int from = 0;
		for (Object value : values) {
			// Each search starts after the last filled ?, so extra values are dropped and extra
			// placeholders stay as they are; e.g. "a = ? and b = ?" with [1, "O'B"] gives a = 1
			// and b = 'O''B'.
			int at = statement.indexOf('?', from);
			if (at < 0) {
				break;
			}
			sql.append(statement, from, at);
			if (value instanceof Number || value instanceof Boolean) {
				sql.append(value);
			} else {
				sql.append('\'').append(String.valueOf(value).replace("'", "''")).append('\'');
			}
			from = at + 1;
		}
		return sql.append(statement.substring(from)).toString();
	}
}

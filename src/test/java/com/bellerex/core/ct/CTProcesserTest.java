/*
 * Exercises CTProcesser's query-text builders: where clauses from JSON search conditions, order,
 * group and statistics HQL, date strings and request values. Each test binds a mock request with
 * parameter id=42, so #[name] placeholders resolve from request parameters.
 */
package com.bellerex.core.ct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellerex.util.core.AggregateFunType;
import com.bellerex.util.core.StatisticsInfo;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class CTProcesserTest {

	private static final String CONDITIONS = "[{\"searchPro\":\"name\",\"searchBy\":\"like\",\"searchVal\":\"Bo\"},"
			+ "{\"searchPro\":\"age\",\"proDType\":\"int\",\"searchBy\":\">\",\"searchVal\":\"3\",\"searchLink\":\"or\"}]";
	private static final String GROUPS = "[{\"alias\":\"city\",\"aliasName\":\"city\"}]";
	private static final String FUNCS = "[{\"alias\":\"price\",\"aliasName\":\"price\",\"func\":\"sum\",\"funcName\":\"sum\"},"
			+ "{\"alias\":\"id\",\"aliasName\":\"*\",\"func\":\"count\",\"funcName\":\"count\"}]";

	private MockHttpServletRequest request;

	@BeforeEach
	void bindRequest() {
		// The request is bound to the test thread here and reset after each test, so the next test
		// cannot see it.
		request = new MockHttpServletRequest();
		request.addParameter("id", "42");
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
	}

	@AfterEach
	void unbindRequest() {
		RequestContextHolder.resetRequestAttributes();
	}

	@Test
	void whereFromConditions() {
		// owner = #[id] becomes owner = ? with value "42", like wraps the value as %Bo%, int turns
		// "3" into 3, and the two parts are parenthesised and joined with and.
		WhereStatementWrapper where = CTProcesser.parseWhere2Wrapper(CONDITIONS, "owner = #[id]");
		assertEquals(" where ( owner = ?) and ( name like ? or age > ? )", where.getStatement());
		assertEquals(Arrays.asList("42", "%Bo%", 3), where.getValues());
		assertEquals(" where ( owner = '42') and ( name like '%Bo%' or age > 3 )", CTProcesser.rewriteWhereStr(CONDITIONS, "owner = #[id]"));
	}

	@Test
	void whereKeepsInputOutOfQueryText() {
		request.addParameter("name", "O'Bo");
		// Varargs values come first: 7 fills the literal ?, and then #[name] adds "O'Bo" as a
		// parameter, not as text.
		WhereStatementWrapper where = CTProcesser.parseWhere2Wrapper("[]", "kind = ? and name = #[name]", 7);
		assertEquals(" where kind = ? and name = ?", where.getStatement());
		assertEquals(Arrays.asList(7, "O'Bo"), where.getValues());
		// An unknown cLink or searchLink, or an int condition with a non-numeric value, is
		// rejected with IllegalArgumentException.
		for (String json : new String[] { "[{\"searchPro\":\"a\",\"searchVal\":\"1\"},{\"cLink\":\"und\"}]",
				"[{\"searchPro\":\"a\",\"searchVal\":\"1\"},{\"searchPro\":\"b\",\"searchVal\":\"2\",\"searchLink\":\"und\"}]",
				"[{\"searchPro\":\"a\",\"proDType\":\"int\",\"searchVal\":\"x\"}]" }) {
			assertThrows(IllegalArgumentException.class, () -> CTProcesser.parseWhere2Wrapper(json, ""));
		}
	}

	@Test
	void whereBranches() {
		String json = "[{\"searchPro\":\"na;me\",\"searchVal\":\"O'Bo\",\"isCaseSensitive\":false},{\"cLink\":\"or\"},"
				+ "{\"searchPro\":\"on\",\"proDType\":\"boolean\",\"searchVal\":\"true\"}]";
		// The semicolon is stripped from the field name, isCaseSensitive false lowers both the
		// column and the value, a missing searchBy means =, the cLink entry joins with or, and
		// boolean turns "true" into true.
		WhereStatementWrapper where = CTProcesser.parseWhere2Wrapper(json, "", 7L);
		assertEquals(" where  lower(name) = ?  or  on = ? ", where.getStatement());
		assertEquals(Arrays.asList(7L, "o'bo", true), where.getValues());
		// When the values are inlined, numbers appear bare and text is quoted with its single
		// quotes doubled.
		assertEquals(" where owner = 7", CTProcesser.parseWhere2Wrapper("[]", "owner = ?", 7).getStatementByJoinStr());
		assertEquals(" where  name = 'O''Bo' ", CTProcesser.rewriteWhereStr("[{\"searchPro\":\"name\",\"searchVal\":\"O'Bo\"}]", null));
	}

	@Test
	void orderStr() {
		assertEquals("", CTProcesser.rewriteOrderStr("", null));
		// A given order string is made to start with " order by " and wins over the default
		// column; null falls back to the default, and empty text gives "".
		assertEquals(" order by  name desc", CTProcesser.rewriteOrderStr("order by name desc", "age"));
		assertEquals(" order by age", CTProcesser.rewriteOrderStr(null, "age"));
	}

	@Test
	void dates() {
		// The input is parsed with the given pattern and written compactly; empty or unparsable
		// text comes back unchanged.
		assertEquals("20240305", CTProcesser.convertToBapDateStr("2024-03-05", "yyyy-MM-dd"));
		assertEquals("", CTProcesser.convertToBapDateStr("", "yyyy-MM-dd"));
		assertEquals("not a date", CTProcesser.convertToBapDateStr("not a date", "yyyy-MM-dd"));
		assertEquals("2024/03/05", CTProcesser.convertBapDateStr("20240305", "yyyy-MM-dd", "yyyy/MM/dd"));
		assertEquals("yyyyMMddHHmmss", CTProcesser.convertToBapDatePattern("yyyy-MM-dd HH:mm:ss"));
	}

	@Test
	void groupHql() {
		// Function aliases encode the call: sum(price) gives sum_l_price_r and count(*) gives
		// count_l__s__r, so ( maps to _l_, * to _s_ and ) to _r.
		assertEquals("select city as city,sum(price) as sum_l_price_r,count(*) as count_l__s__r from Order group by city",
				CTProcesser.generateGroupHqlStr("Order", "", GROUPS, FUNCS, null));
		// Conditions become an inlined where before group by, and the order suffix goes last.
		assertEquals("select city as city from Order where  city = 'Rome'  group by city order by city",
				CTProcesser.generateGroupHqlStr("Order", "[{\"searchPro\":\"city\",\"searchVal\":\"Rome\"}]", GROUPS, "[]", " order by city"));
		// With no group columns, null is returned instead of HQL.
		assertNull(CTProcesser.generateGroupHqlStr("Order", "", "[]", FUNCS, null));
	}

	@Test
	void statisticsHql() {
		// A COUNT item selects count(*) whatever its field, and an empty list yields null.
		assertEquals("select count(*) as n,sum(price) as total from Order", CTProcesser.generateStatisticsHqlStr("Order",
				Arrays.asList(new StatisticsInfo("n", "id", AggregateFunType.COUNT), new StatisticsInfo("total", "price", AggregateFunType.SUM))));
		assertNull(CTProcesser.generateStatisticsHqlStr("Order", Collections.emptyList()));
	}

	@Test
	void logicDelWhere() {
		// Without an existing where, only the logic-delete condition is returned; otherwise it is
		// appended with and.
		assertEquals(" deleted = 0 ", CTProcesser.generateInitWhere4LogicDel(""));
		assertEquals(" where a = 1 and deleted = 0 ", CTProcesser.generateInitWhere4LogicDel(" where a = 1"));
	}

	@Test
	void requestValues() {
		// The dotted parameter and the underscore-prefixed attribute are left out of the hidden
		// inputs, and the attribute value is HTML-escaped; here attributes come before parameters.
		request.addParameter("a.b", "x");
		request.setAttribute("note", "<b>");
		request.setAttribute("_hidden", "y");
		assertEquals("<input id=\"note\" name=\"note\" value=\"&lt;b&gt;\" type=\"hidden\"/>"
				+ "<input id=\"id\" name=\"id\" value=\"42\" type=\"hidden\"/>", CTProcesser.generateRequestHtml());
		assertEquals("42", CTProcesser.parseDefaultValue("#[id]"));
		assertEquals("", CTProcesser.parseDefaultValue("#[missing]"));
	}

	@Test
	void digits() {
		// Only plain signed decimals count as digits; exponent notation and the empty string do
		// not.
		assertTrue(CTProcesser.isDigit("-1.5"));
		assertFalse(CTProcesser.isDigit("1e3"));
		assertFalse(CTProcesser.isDigit(""));
	}
}

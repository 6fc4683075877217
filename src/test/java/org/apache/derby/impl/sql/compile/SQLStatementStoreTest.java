/*
 * Checks SQLStatementStore end to end against real Derby parses. main1 and main read transaction
 * files from a folder, parse each line, and must write sqlPNML_output.pnml in the working
 * directory with the places, resource places and arcs the tests look for. The statementInfo tests
 * check what the SELECT, INSERT, UPDATE and DELETE statements report, and that parsing leaves no
 * connection open. The last test checks how bad SQL and unsupported keywords are refused.
 */
package org.apache.derby.impl.sql.compile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SQLStatementStoreTest {
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	/**
	 * JUnit 4 builds a new test instance for each test method, so each test gets its own store.
	 */
	SQLStatementStore store = new SQLStatementStore(new SQLStatementFactory());
	
	/**
	 * Creates any missing folders, then writes one statement per line in UTF-8.
	 */
	static void write(File file, String... lines) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
	}
	
	/**
	 * Every test that writes a net writes this same file in the working directory, so each test
	 * reads it right after its own run.
	 */
	static String readNet() throws Exception {
		return new String(Files.readAllBytes(new File("sqlPNML_output.pnml").toPath()), StandardCharsets.UTF_8);
	}
	
	static String[] tables(SqlStatement s) {
		String[] names = new String[s.getNumberOfTables()];
		for(int i = 0; i < names.length; i++){
			names[i] = s.getTableName(i);
		}
		return names;
	}
	
	// Each open connection has a transaction, so this counts the open connections, its own included.
	static int openConnections() throws Exception {
		// Try-with-resources closes this counting connection. Its own transaction appears in both
		// counts, so the two counts stay comparable.
		try (Connection conn = DriverManager.getConnection(SqlSelectStatement.CONNECTION_URL);
				ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM SYSCS_DIAG.TRANSACTION_TABLE")) {
			rs.next();
			return rs.getInt(1);
		}
	}
	
	@Test
	public void main1WritesTheNetOfTheTransactionFiles() throws Exception {
		// T0 has two statements, giving places T0_P1 to T0_P3. Table A is used at T0_P2 and B at
		// T0_P3, so A is taken by T0_t1 and returned by T0_t2. The last transition T0_t3 leads to
		// P1, since 3 % 3 + 1 = 1.
		write(new File(tmp.getRoot(), "T0.txt"), "SELECT * FROM a", "UPDATE b SET x = 1");
		// Both A and C belong to T1's only statement, so both are taken by T1_t1 and returned by
		// T1_t2.
		write(new File(tmp.getRoot(), "T1.txt"), "delete from a where id in (select id from c)");
		store.main1(tmp.getRoot().getPath(), 2);
		String net = readNet();
		assertTrue(net.contains("<place id=\"T0_P1\"><name><text>T0_P1</text></name><initialMarking><text>1</text></initialMarking></place>"));
		assertTrue(net.contains("<place id=\"T0_P3\">"));
		assertTrue(net.contains("<place id=\"R_C\"><name><text>R_C</text></name><initialMarking><text>1</text></initialMarking></place>"));
		assertTrue(net.contains("source=\"T0_t3\" target=\"T0_P1\""));
		assertTrue(net.contains("source=\"R_A\" target=\"T0_t1\""));
		assertTrue(net.contains("source=\"T0_t2\" target=\"R_A\""));
		assertTrue(net.contains("source=\"R_B\" target=\"T0_t2\""));
		assertTrue(net.contains("source=\"T0_t3\" target=\"R_B\""));
		assertTrue(net.contains("source=\"R_C\" target=\"T1_t1\""));
		assertTrue(net.contains("source=\"T1_t2\" target=\"R_A\""));
	}
	
	@Test
	public void mainReadsTheQueryFolderAndAddsJoinedTables() throws Exception {
		// A folder name made unique with nanoTime keeps runs from colliding in the shared Query
		// folder.
		String name = "mainTest" + System.nanoTime();
		File file = new File("Query/" + name + "/transaction_0.txt");
		try {
			write(file, "SELECT * FROM a JOIN b ON a.id = b.id");
			SQLStatementStore.main(new String[] {name, "1"});
		} finally {
			file.delete();
			file.getParentFile().delete();
			new File("Query").delete();
		}
		String net = readNet();
		// Both joined tables count as used: A is taken at T0_t1 and B is returned at T0_t2.
		assertTrue(net.contains("source=\"R_A\" target=\"T0_t1\""));
		assertTrue(net.contains("source=\"T0_t2\" target=\"R_B\""));
	}
	
	@Test
	public void statementInfoGivesTheTablesOfEachKind() throws Exception {
		// The count is taken before parsing so the count at the end shows whether any statement
		// left its connection open.
		int open = openConnections();
		SqlStatement select = store.statementInfo("select",
				"SELECT * FROM a JOIN b ON a.id = b.id WHERE a.x = (SELECT MAX(y) FROM c)");
		assertEquals("SELECT", select.getSType());
		assertEquals("A", select.getJoinLeftTableName());
		assertEquals("B", select.getJoinRightTableName());
		// Tables from the comparison subquery come after the joined tables, so C is last.
		assertEquals("C", select.getTableName(select.getNumberOfTables() - 1));
		
		SqlStatement insert = store.statementInfo("INSERT", "INSERT INTO t SELECT * FROM u, v");
		assertEquals("INSERT", insert.getSType());
		assertArrayEquals(new String[] {"T", "U", "V"}, tables(insert));
		// A VALUES source adds no tables, leaving only the target.
		assertArrayEquals(new String[] {"T"}, tables(store.statementInfo("INSERT", "INSERT INTO t VALUES (1)")));
		
		SqlStatement update = store.statementInfo("UPDATE", "UPDATE t SET x = 1 WHERE EXISTS (SELECT * FROM u)");
		assertEquals("UPDATE", update.getSType());
		assertArrayEquals(new String[] {"T", "U"}, tables(update));
		
		SqlStatement delete = store.statementInfo("DELETE", "DELETE FROM t WHERE id IN (SELECT id FROM u)");
		assertEquals("DELETE", delete.getSType());
		assertArrayEquals(new String[] {"T", "U"}, tables(delete));
		assertEquals(open, openConnections());
	}
	
	@Test
	public void selectReadsLikeGroupByAndComparisonSubquery() {
		SqlStatement like = store.statementInfo("SELECT", "SELECT name FROM emp WHERE name LIKE 'J%'");
		assertEquals("NAME", like.getlikeColName());
		assertEquals("J%", like.getLikeCharacter());
		assertEquals("like", like.getlikeMethod());
		assertTrue(like.hasLike());
		assertFalse(like.hasSubquery());
		
		assertEquals("DEPT", store.statementInfo("SELECT", "SELECT dept, COUNT(*) FROM emp GROUP BY dept").getGroupByColName());
		
		// With a subquery in the WHERE clause, the from list tables A and B come first and the
		// subquery's C follows.
		SqlStatement sub = store.statementInfo("SELECT", "SELECT * FROM a, b WHERE a.x = (SELECT MAX(y) FROM c)");
		assertTrue(sub.hasSubquery());
		assertArrayEquals(new String[] {"A", "B", "C"}, tables(sub));
	}
	
	@Test
	public void statementInfoRefusesBadQueriesAndKeywords() {
		try {
			// The factory wraps Derby's refusal in an IllegalStateException that keeps Derby's
			// message, so the test looks for the syntax error text in a RuntimeException.
			store.statementInfo("SELECT", "SELECT FROM WHERE");
			fail();
		} catch(RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Syntax error"));
		}
		try {
			// DROP matches none of the four keywords, and the IllegalArgumentException message
			// names the keyword given.
			store.statementInfo("DROP", "DROP TABLE t");
			fail();
		} catch(IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("DROP"));
		}
	}
}

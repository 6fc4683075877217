/*
 * Checks that sqlPNML.addResource ignores null and empty table names, and that adding the same
 * table twice at one position yields one resource place and one pair of arcs. Table A at position
 * 2 must give R_A to T0_t1 and T0_t2 to R_A, and at position 3 it must give R_A to T0_t2 and T0_t3
 * to R_A.
 */
package org.apache.derby.impl.sql.compile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class sqlPNMLTest {
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@Test
	public void emptyNamesAddNothingAndRepeatedNamesGetTheirArcsOnce() throws Exception {
		sqlPNML pnml = new sqlPNML(1);
		pnml.setFileName(new File(tmp.getRoot(), "net").getPath());
		pnml.setNumStmts(0, 2);
		pnml.addResource(0, 2, null);
		pnml.addResource(0, 2, "");
		pnml.addResource(0, 2, "A");
		pnml.addResource(0, 2, "A");
		pnml.addResource(0, 3, "A");
		pnml.writePNML();
		String net = new String(Files.readAllBytes(new File(tmp.getRoot(), "net.pnml").toPath()), StandardCharsets.UTF_8);
		// No place id "R_" may appear, which shows the empty name added nothing.
		assertFalse(net.contains("\"R_\""));
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// exact number of matches, even when a match ends the text.
		assertEquals(1, net.split("<place id=\"R_A\"", -1).length - 1);
		assertEquals(1, net.split("source=\"R_A\" target=\"T0_t1\"", -1).length - 1);
		assertEquals(1, net.split("source=\"T0_t2\" target=\"R_A\"", -1).length - 1);
		assertEquals(1, net.split("source=\"R_A\" target=\"T0_t2\"", -1).length - 1);
		assertEquals(1, net.split("source=\"T0_t3\" target=\"R_A\"", -1).length - 1);
	}
}

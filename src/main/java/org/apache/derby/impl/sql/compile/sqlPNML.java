package org.apache.derby.impl.sql.compile;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Writes the transactions as a P/T net in PNML. Transaction x with n statements is a cycle of
 * places Tx_P1 (idle, one token) to Tx_P(n+1) joined by transitions Tx_t1 to Tx_t(n+1), where
 * Tx_t(k) moves the token from Tx_P(k) to the next place. Each table is a resource place R_TABLE
 * with one token, taken as a statement that uses it starts and given back as it ends.
 */
public class sqlPNML {
	
	String fileName;
	int[] numStmts;
	// the tables that each statement uses, keyed by the statement's place
	Map<String, Set<String>> uses = new LinkedHashMap<String, Set<String>>();
	Set<String> resources = new LinkedHashSet<String>();
	int numArcs;
	
	public sqlPNML(int numTran) {
		numStmts = new int[numTran];
	}
	
	// the net is written to name + ".pnml" in the working directory
	public void setFileName(String name) {
		fileName = name;
	}
	
	public void setNumStmts(int tran, int numStmts) {
		this.numStmts[tran] = numStmts;
	}
	
	// position runs from 2 to numStmts+1: the statement's place in the transaction's cycle
	public void addResource(int tran, int position, String table) {
		if(table == null || table.isEmpty()){
			return;
		}
		resources.add(table);
		String place = "T" + tran + "_P" + position;
		if(!uses.containsKey(place)){
			uses.put(place, new LinkedHashSet<String>());
		}
		uses.get(place).add(table);
	}
	
	public void writePNML() throws IOException {
		PrintWriter out = new PrintWriter(fileName + ".pnml", "UTF-8");
		numArcs = 0;
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.println("<pnml xmlns=\"http://www.pnml.org/version-2009/grammar/pnml\">");
		out.println("<net id=\"" + fileName + "\" type=\"http://www.pnml.org/version-2009/grammar/ptnet\">");
		out.println("<page id=\"page1\">");
		for(int x = 0; x < numStmts.length; x++){
			for(int p = 1; p <= numStmts[x] + 1; p++){
				place(out, "T" + x + "_P" + p, p == 1);
			}
		}
		for(String table : resources){
			place(out, "R_" + table, true);
		}
		for(int x = 0; x < numStmts.length; x++){
			int n = numStmts[x];
			for(int k = 1; k <= n + 1; k++){
				String t = "T" + x + "_t" + k;
				out.println("<transition id=\"" + t + "\"><name><text>" + t + "</text></name></transition>");
				arc(out, "T" + x + "_P" + k, t);
				// the last transition leads back to the idle place
				arc(out, t, "T" + x + "_P" + (k % (n + 1) + 1));
			}
			for(int p = 2; p <= n + 1; p++){
				Set<String> tables = uses.get("T" + x + "_P" + p);
				if(tables == null){
					continue;
				}
				for(String table : tables){
					arc(out, "R_" + table, "T" + x + "_t" + (p - 1));
					arc(out, "T" + x + "_t" + p, "R_" + table);
				}
			}
		}
		out.println("</page>");
		out.println("</net>");
		out.println("</pnml>");
		out.close();
	}
	
	void place(PrintWriter out, String id, boolean marked) {
		out.print("<place id=\"" + id + "\"><name><text>" + id + "</text></name>");
		if(marked){
			out.print("<initialMarking><text>1</text></initialMarking>");
		}
		out.println("</place>");
	}
	
	void arc(PrintWriter out, String source, String target) {
		numArcs++;
		out.println("<arc id=\"a" + numArcs + "\" source=\"" + source + "\" target=\"" + target + "\"/>");
	}
}

package org.apache.derby.impl.sql.compile;

import java.io.File;
import java.util.ArrayList;
import java.util.Scanner;

public class SQLStatementStore {
	
	// generate a pnml file from the queries of the transaction files in a directory
	public void main1(String dir, int numTran) throws Exception {
		File transactionFile;
		Scanner sc;
		ArrayList<String> stmt;
		sqlPNML pnml;
		pnml = new sqlPNML(numTran);
		pnml.setFileName("sqlPNML_output");
		
		// for each transaction
		for(int x = 0; x < numTran; x++) {
			transactionFile = new File(dir + "/T"+Integer.toString(x)+".txt");
			sc = new Scanner(transactionFile);
			// Only "\n" splits statements, so each line must hold one whole query. A "\r" before
			// the newline stays part of the query text.
			sc.useDelimiter("\n");
			stmt = new ArrayList<String>();
			// for each query
			while(sc.hasNext()){
				stmt.add(sc.next());
			}
			sc.close();
			// add transition
			pnml.setNumStmts(x, stmt.size());
			String[] keyword = new String[stmt.size()];
			
			// the first word of each query is its keyword
			for(int i = 0; i < stmt.size(); i++){
				// The keyword is the text before the first space, so "SELECT * FROM t" gives
				// "SELECT". It is passed to the factory as the statement type.
				keyword[i] = stmt.get(i).split(" ")[0];
			}
			// for each query
			for(int i = 0; i < stmt.size(); i++){
				String query = stmt.get(i);
				String word = keyword[i];
				
				SQLStatementFactory factory = new SQLStatementFactory();
				SQLStatementStore store = new SQLStatementStore(factory);
				
				// check the query is select, insert, update or delete
				SqlStatement statementInfo = store.statementInfo(word, query);
				// get the table's name in the query and add the table as resource into PNML file
				int numTables = statementInfo.getNumberOfTables();
				for(int j = 0; j < numTables; j++){
					// Statement i is passed as position i+2, so the first query of a transaction
					// is position 2.
					pnml.addResource(x, i+2, statementInfo.getTableName(j));				
				}
				// check joining tables exist or not, if exist, add them as resources into PNML file
				if(statementInfo.getJoinLeftTableName()!=null){
					pnml.addResource(x, i+2, statementInfo.getJoinLeftTableName());
				}
				if(statementInfo.getJoinRightTableName()!=null){
					pnml.addResource(x, i+2, statementInfo.getJoinRightTableName());
				}
			}
		}
		// write PNML file
		pnml.writePNML();
    	System.out.println("\nFinished!\n");
	}
	
	
	public SQLStatementStore(SQLStatementFactory factory){
		
		this.factory = factory;
	}
	
	public SqlStatement statementInfo(String queryType, String query) {
		return factory.createStatement(queryType, query);
	}
	
	SQLStatementFactory factory;
	
	/**
	 * Does the same as main1, but reads Query/<args[0]>/transaction_<x>.txt for each x below
	 * args[1]. A non-numeric args[1] throws NumberFormatException.
	 */
	public static void main(String args[]) throws Exception{
		
        	String dir = args[0];
        	int numTran = Integer.parseInt(args[1]);
        	File transactionFile;
        	Scanner sc;
        	ArrayList<String> stmt;

        	sqlPNML pnml;
    	
        	pnml = new sqlPNML(numTran);
        	pnml.setFileName("sqlPNML_output");
    	
        	for(int x = 0; x < numTran; x++) {
        	transactionFile = new File("Query/" + dir + "/transaction_"+Integer.toString(x)+".txt");
        	sc = new Scanner(transactionFile);
        	
    		
        	sc.useDelimiter("\n");
        	stmt = new ArrayList<String>();

        	while(sc.hasNext()){
        		stmt.add(sc.next());
        	}
        	sc.close();

    		pnml.setNumStmts(x, stmt.size());
    		String[] keyword = new String[stmt.size()];
    		
    		for(int i = 0; i < stmt.size(); i++){
        		keyword[i] = stmt.get(i).split(" ")[0];
        	}
    		
    		for(int i = 0; i < stmt.size(); i++){
    			String query = stmt.get(i);
    			String word = keyword[i];
    			
    			SQLStatementFactory factory = new SQLStatementFactory();
    			SQLStatementStore store = new SQLStatementStore(factory);
    			
    			SqlStatement statementInfo = store.statementInfo(word, query);
    			int numTables = statementInfo.getNumberOfTables();
    			for(int j = 0; j < numTables; j++){
    				pnml.addResource(x, i+2, statementInfo.getTableName(j));				
    			}
    			if(statementInfo.getJoinLeftTableName()!=null){
    				pnml.addResource(x, i+2, statementInfo.getJoinLeftTableName());
    			}
    			if(statementInfo.getJoinRightTableName()!=null){
    				pnml.addResource(x, i+2, statementInfo.getJoinRightTableName());
    			}
    		}
    	}
    	pnml.writePNML();
    	System.out.println("\nFinished\n");
   
        
	}
}

package org.apache.derby.impl.sql.compile;

/**
 * Makes the SqlStatement for a query from its keyword: SELECT, INSERT, UPDATE or DELETE, in any case.
 */
public class SQLStatementFactory {
	
	public SqlStatement createStatement(String queryType, String query) {
		try {
			if(queryType.equalsIgnoreCase("SELECT")){
				return new SqlSelectStatement(query);
			} else if(queryType.equalsIgnoreCase("INSERT")){
				return new SqlInsertStatement(query);
			} else if(queryType.equalsIgnoreCase("UPDATE")){
				return new SqlUpdateStatement(query);
			} else if(queryType.equalsIgnoreCase("DELETE")){
				return new SqlDeleteStatement(query);
			}
		} catch(RuntimeException e){
			throw e;
		} catch(Exception e){
			// a query that Derby refuses, such as one with a syntax error
			throw new IllegalStateException(e.getMessage(), e);
		}
		throw new IllegalArgumentException("Not a SELECT, INSERT, UPDATE or DELETE statement: " + queryType);
	}
}

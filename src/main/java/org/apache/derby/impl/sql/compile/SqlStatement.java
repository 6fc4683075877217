/*
 * Common read-only view of a parsed SQL statement: its type string, the tables it touches and
 * features of its WHERE clause, where implementations that do not track a feature return null or
 * false for it.
 */
package org.apache.derby.impl.sql.compile;

public interface SqlStatement {
	
	public String getSType(); //SELECT, INSERT, UPDATE or DELETE

	public int getNumberOfTables();
	
	/**
	 * Takes an index from 0 up to getNumberOfTables()-1.
	 */
	public String getTableName(int tableNum);
	
	/**
	 * Despite its name it returns nothing; an implementation may print the names or do nothing.
	 */
	public void getColumnName();
	
	public boolean isWhereClause();
	
	public boolean hasWhereClause();
	
    public boolean hasSubquery();
    
    public String getGroupByColName();
    
    public String getBPNmethodName();
    
    public String getBPNLeftOperandColName();
    
    public String getBPNROperandColName();
    
    public String getLikeCharacter();
    
    public String getlikeMethod();
    
    public String getlikeColName();
    
    public boolean isDistinct();
    
    public boolean hasBetween();
    
    public boolean hasLike();
    
    public String getBetweenColumnName();
    
    public boolean isWhereClauseHasSubquery();
    
    public String getInColumnName();
    
    public String getJoinLeftTableName();
    
    public String getJoinLeftAliasTableName();
    
    public String getJoinRightAliasTableName();
    
    public String getJoinRightTableName();

	
}

/*
 * Parses one SELECT text with Derby's embedded parser, stopped right after parsing, and walks the
 * resulting query tree to record the FROM table names, the two sides of a leading join, the result
 * column names, the first GROUP BY column and the kind of top-level WHERE predicate (IN, BETWEEN,
 * LIKE, a plain binary operator, or a comparison against a subquery). A second constructor runs
 * the same walk over a SubqueryNode taken from an already parsed tree and needs no connection. The
 * string constructor calls it whenever the WHERE comparison's right side is a subquery, and the
 * subquery's table names are appended after the outer ones. Everything found is kept in fields and
 * read back through the SqlStatement getters.
 */
package org.apache.derby.impl.sql.compile;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.derby.iapi.sql.conn.LanguageConnectionContext;
import org.apache.derby.impl.jdbc.EmbedConnection;

/**
 * Holds only values read from the parse tree; nothing here is executed against a database, and
 * each getter returns a field set once by a constructor.
 */
public class SqlSelectStatement implements SqlStatement{
	public static final String DRIVER_NAME = "org.apache.derby.jdbc.EmbeddedDriver";
    public static final String CONNECTION_URL = "jdbc:derby:memory:dummy;create=true";
    public static final String DERBY_DEBUG_SETTING = "derby.debug.true";
    public static final String STOP_AFTER_PARSING = "StopAfterParsing";
    public static final String STOPPED_AFTER_PARSING = "42Z55";
    public static final String SHUTDOWN_URL = "jdbc:derby:;shutdown=true";
    public static final String LANG_CONNECTION = "LanguageConnectionContext";
	
    String sType;
    
    int numTables;
    String[] tName;
    String[] columnName;
    boolean isDistinct;
	boolean isWhereClause;
	String likeCharacter;
	String likeMethod;
	String likeColumnName;
	String bpnMethodName;
	String bpnLoperandColName;
	String bpnRoperandColName;
	boolean hasSubquery;
	boolean hasWhereClause;
	String groupByColName;
	String[] subqueryColName;
	boolean isWhereSubquery;
	boolean hasBetween;
	String betweenColName;
	boolean isWhereClauseHasSubquery;
	boolean hasIN;
	String inColName;
	String joinLeftTableName;
	String joinLeftAliasTableName;
	String joinRightTableName;
	String joinRightAliasTableName;
	String aliasTableName;
	boolean hasLike;
	
	public SqlSelectStatement(String selectQuery) throws Exception{
		ASTParser astparse = new ASTParser();
       
	    // With this debug property set, prepareStatement is expected to end with SQLState
	    // STOPPED_AFTER_PARSING once the tree is built; it is a JVM-wide system property, so it
	    // affects every later prepare in the same process.
	    System.setProperty( DERBY_DEBUG_SETTING , STOP_AFTER_PARSING );
        Class.forName(  DRIVER_NAME  );
        // The in-memory database is created if absent and serves only as a parsing context; the
        // finally block below closes the connection on every path.
        Connection conn = DriverManager.getConnection(  CONNECTION_URL  );
        try {
        ((EmbedConnection) conn).getLanguageConnection().setASTVisitor( astparse );

        try {
                conn.prepareStatement( selectQuery );
        } catch ( SQLException e) {
            // Only the stop-after-parsing state is swallowed; any other SQL error, such as a
            // syntax error or an unknown table, propagates out of the constructor.
            if (!STOPPED_AFTER_PARSING.equals( e.getSQLState() )) { throw e; }
        }
        // The tree is fetched from the connection's LanguageConnectionContext because
        // prepareStatement did not complete and so returned no statement object.
        LanguageConnectionContext lcc =
                (LanguageConnectionContext) ((EmbedConnection) conn).getContextManager().
                getContext( LANG_CONNECTION );
        

        // The casts assume a plain query whose result set is a SelectNode; any other top-level
        // shape throws ClassCastException out of the constructor.
        CursorNode pt = (CursorNode)lcc.getLastQueryTree();
        SelectNode newPt = (SelectNode)pt.getResultSetNode();
        ValueNode whereClause = newPt.getWhereClause();

        try{
        	// A null WHERE clause casts without error and then throws NullPointerException on the
        	// field access, and a WHERE of another node class throws ClassCastException; both
        	// leave hasIN false.
        	InListOperatorNode inClause = (InListOperatorNode)whereClause;
            if(inClause.operator != null && inClause.operator.equalsIgnoreCase("IN")){
            	inColName = inClause.leftOperand.getColumnName();
            	hasIN = true;
            }
        } catch(NullPointerException npe){
        	hasIN = false;
        } catch(ClassCastException cce){
        	hasIN = false;
        	inColName = null;
        }
        
        try{
        	// Same pattern as the IN check: no WHERE clause or a WHERE node of another class
        	// leaves hasBetween false and betweenColName null.
        	BetweenOperatorNode betweenClause = (BetweenOperatorNode)whereClause;
            if(betweenClause.operator.equalsIgnoreCase("Between") && betweenClause.operator != null){
            	betweenColName = betweenClause.leftOperand.getColumnName();
            	hasBetween = true;
            }
        } catch(NullPointerException npe){
        	hasBetween = false;
        } catch(ClassCastException cce){
        	hasBetween = false;
        	betweenColName = null;
        }
        
        
        try{
        	// Only the first FROM item is examined; when it is not a JoinNode the
        	// ClassCastException clears all four join fields, so the join getters return null for
        	// unjoined queries.
        	JoinNode fromNode = (JoinNode)newPt.getFromList().elementAt(0);
	        FromTable leftNode =  (FromTable)fromNode.getLeftmostResultSet();
	        joinLeftTableName = leftNode.getBaseTableName();
	        joinLeftAliasTableName = leftNode.getTableName().toString();
	        FromTable rightNode = (FromTable)fromNode.getRightResultSet();
	        joinRightTableName = rightNode.getBaseTableName();
	        joinRightAliasTableName = rightNode.getTableName().toString();
        } catch(ClassCastException cce){
        	joinLeftTableName = null;
        	joinRightTableName = null;
        	joinLeftAliasTableName = null;
        	joinRightAliasTableName = null;
        } 
        // The table name array is sized from the top-level FROM list, so a join counts as a single
        // entry here.
        ResultColumnList cols = pt.getResultSetNode().getResultColumns();
        FromList tables = pt.getResultSetNode().getFromList();
        numTables = tables.size();
        tName = new String[numTables];
        for(int i = 0; i < numTables; i++){
        	FromTable x = (FromTable) tables.elementAt(i);
        	// aliasTableName is overwritten for each FROM item, so after the loop it reflects only
        	// the last one.
        	if(x.getBaseTableName() != x.getExposedName()){
        		aliasTableName = x.getExposedName();
        	} else {
        		aliasTableName = null;
        	}
        	// sType is assigned inside the loop and so stays null if the FROM list is empty.
        	sType = pt.statementToString();
        	try{
        		// An item whose getBaseTableName returns null makes toString throw, and null is
        		// stored at that index so the array stays aligned with the FROM list.
        		tName[i] = x.getBaseTableName().toString();
        	} catch(NullPointerException npe){
        		tName[i] = null;
        	}
        }

        
        isDistinct = newPt.hasDistinct();
        isWhereClauseHasSubquery = newPt.originalWhereClauseHadSubqueries;
        columnName = cols.getColumnNames();
        if(newPt.groupByList != null){
        	// Only the first GROUP BY column is kept; later grouping columns are ignored.
        	groupByColName = newPt.groupByList.getGroupByColumn(0).getColumnName();
        }

        
        // Only the class of the top-level WHERE node is inspected; a node of any class other than
        // the three matched below leaves all LIKE, binary-operator and subquery fields at their
        // defaults.
        if(whereClause!=null){
        	isWhereClause = true;
            String full = whereClause.getClass().getName();
	        // This is the simple class name: "...compile.BinaryRelationalOperatorNode" gives
	        // "BinaryRelationalOperatorNode".
	        String className = full.substring(full.lastIndexOf(".")+1,full.length());
	        // Matching on the simple class name means subclasses of these node types do not match
	        // these branches.
	        if(className.equals("LikeEscapeOperatorNode")){
	        	LikeEscapeOperatorNode operator = (LikeEscapeOperatorNode)whereClause;
	        	// In this node the pattern is the left operand and must be a constant, so a LIKE
	        	// against a parameter or column throws ClassCastException; the matched column
	        	// comes from the receiver.
	        	ConstantNode pattern = (ConstantNode)operator.getLeftOperand();
	        	likeColumnName = operator.receiver.getColumnName();
	        	likeCharacter = pattern.getValue().toString();
	            likeMethod = operator.methodName;
	            hasLike = true;
	        }else if(className.equals("BinaryOperatorNode")){
	        	BinaryOperatorNode operator = (BinaryOperatorNode)whereClause;
	        	bpnMethodName = operator.methodName;
	        	bpnLoperandColName = operator.getLeftOperand().getColumnName();
	        	bpnRoperandColName = operator.getRightOperand().getColumnName();
	
	        } else if(className.equals("BinaryRelationalOperatorNode")){
	        	BinaryRelationalOperatorNode comparison = (BinaryRelationalOperatorNode)whereClause;
	        	String parseRight = comparison.rightOperand.getClass().getName();
	        	// Only a subquery on the right side of the comparison is detected; a subquery on
	        	// the left side leaves hasSubquery false.
	        	if(parseRight.substring(parseRight.lastIndexOf(".")+1,parseRight.length()).equals("SubqueryNode")){
	        		SubqueryNode rightSubquery = (SubqueryNode)comparison.rightOperand;
	        		// The recursive constructor reads the already parsed subtree, and any subquery
	        		// nested inside it is flattened into sub's own table list first, so every
	        		// level ends up in this array.
	        		SqlSelectStatement sub = new SqlSelectStatement(rightSubquery);
	        		hasSubquery = true;
	
	        		// Add all the table names from subquery to the tName[i] array in select statement
	        		int newNumTables = numTables + sub.getNumberOfTables();
	        		// The outer names are set aside before tName is replaced, so they keep indices
	        		// 0 to numTables-1.
	        		String oldNames[] = new String[numTables];
	        		
	        		for(int i1 = 0; i1 < numTables; i1++){
	        			oldNames[i1] = tName[i1];
	        		}
	        		
	        		tName = new String[newNumTables];
	        		for(int i2 = 0; i2 < numTables; i2++){
	        			tName[i2] = oldNames[i2];
	        		}
	        		
	        		for(int i3 = numTables; i3 < newNumTables; i3++){
	        			tName[i3] = sub.getTableName(i3-numTables);
	        		}
	        		
	        		// numTables is updated only after the copy loops because they use the old
	        		// count as the offset for the subquery names.
	        		numTables = newNumTables;
	        	}
	        }
	        // Inside this branch the WHERE clause was already non-null, so hasWhereClause ends up
	        // equal to isWhereClause.
	        if(newPt.getWhereClause() == null){
	        	hasWhereClause = false;
	        } else {
	        	hasWhereClause = true;
	        }
        } else {
        	isWhereClause = false;
        }
        
        } finally {
        // Runs after the tree is read or while an exception is propagating; the connection is no
        // longer needed either way.
        try{
            // The parse tree has been read, or an error is on its way out, so close failures
            // are ignored.
            conn.close();
        } catch ( Exception e ) {}
        }
	}
	
	
	/**
	 * Works on a node inside a tree that has already been parsed, so no connection or parse
	 * happens; resultSet must be a SelectNode, and sType is left null because it is never set on
	 * this path.
	 */
	public SqlSelectStatement(SubqueryNode subquery) throws Exception{
		
		SelectNode newPt = (SelectNode)subquery.resultSet;
        ValueNode whereClause = newPt.getWhereClause();

        try{
        	InListOperatorNode inClause = (InListOperatorNode)whereClause;
            if(inClause.operator != null && inClause.operator.equalsIgnoreCase("IN")){
            	inColName = inClause.leftOperand.getColumnName();
            	hasIN = true;
            }
        } catch(NullPointerException npe){
        	hasIN = false;
        } catch(ClassCastException cce){
        	hasIN = false;
        	inColName = null;
        }
        
        try{
        	BetweenOperatorNode betweenClause = (BetweenOperatorNode)whereClause;
            if(betweenClause.operator.equalsIgnoreCase("Between") && betweenClause.operator != null){
            	betweenColName = betweenClause.leftOperand.getColumnName();
            	hasBetween = true;
            }
        } catch(NullPointerException npe){
        	hasBetween = false;
        } catch(ClassCastException cce){
        	hasBetween = false;
        	betweenColName = null;
        }

        try{
        	JoinNode fromNode = (JoinNode)newPt.getFromList().elementAt(0);
	        FromTable leftNode =  (FromTable)fromNode.getLeftmostResultSet();
	        joinLeftTableName = leftNode.getBaseTableName();
	        joinLeftAliasTableName = leftNode.getTableName().toString();
	        FromTable rightNode = (FromTable)fromNode.getRightResultSet();
	        joinRightTableName = rightNode.getBaseTableName();
	        joinRightAliasTableName = rightNode.getTableName().toString();
        } catch(ClassCastException cce){
        	joinLeftTableName = null;
        	joinRightTableName = null;
        	joinLeftAliasTableName = null;
        	joinRightAliasTableName = null;
        } 
        
        ResultColumnList cols = newPt.getResultColumns();
        // This is the same FROM list as newPt's, since newPt is subquery.resultSet.
        FromList tables = subquery.resultSet.getFromList();
        numTables = tables.size();
        tName = new String[numTables];
        for(int i = 0; i < numTables; i++){
        	FromTable x = (FromTable) tables.elementAt(i);
        	if(x.getBaseTableName() != x.getExposedName()){
        		aliasTableName = x.getExposedName();
        	} else {
        		aliasTableName = null;
        	}
        	try{
        		tName[i] = x.getBaseTableName().toString();
        	} catch(NullPointerException npe){
        		tName[i] = null;
        	}
        }


        isDistinct = newPt.hasDistinct();
        isWhereClauseHasSubquery = newPt.originalWhereClauseHadSubqueries;
        columnName = cols.getColumnNames();
        if(newPt.groupByList != null){
        	groupByColName = newPt.groupByList.getGroupByColumn(0).getColumnName();
        }
        
        if(whereClause!=null){
        	isWhereClause = true;
            String full = whereClause.getClass().getName();
	        String className = full.substring(full.lastIndexOf(".")+1,full.length());
	        if(className.equals("LikeEscapeOperatorNode")){
	        	LikeEscapeOperatorNode operator = (LikeEscapeOperatorNode)whereClause;
	        	ConstantNode pattern = (ConstantNode)operator.getLeftOperand();
	        	likeColumnName = operator.receiver.getColumnName();
	        	likeCharacter = pattern.getValue().toString();
	            likeMethod = operator.methodName;
	            hasLike = true;
	        }else if(className.equals("BinaryOperatorNode")){
	        	BinaryOperatorNode operator = (BinaryOperatorNode)whereClause;
	        	bpnMethodName = operator.methodName;
	        	bpnLoperandColName = operator.getLeftOperand().getColumnName();
	        	bpnRoperandColName = operator.getRightOperand().getColumnName();

	        } else if(className.equals("BinaryRelationalOperatorNode")){
	        	BinaryRelationalOperatorNode comparison = (BinaryRelationalOperatorNode)whereClause;
	        	String parseRight = comparison.rightOperand.getClass().getName();
	        	// The same right-operand subquery check as the outer constructor, so subqueries
	        	// nested at any depth recurse through here.
	        	if(parseRight.substring(parseRight.lastIndexOf(".")+1,parseRight.length()).equals("SubqueryNode")){
	        		SubqueryNode rightSubquery = (SubqueryNode)comparison.rightOperand;
	        		SqlSelectStatement sub = new SqlSelectStatement(rightSubquery);
	        		hasSubquery = true;
	
	        		// The subquery's own subquery tables are appended after its direct FROM
	        		// tables, in the same way as in the outer constructor.
	        		int newNumTables = numTables + sub.getNumberOfTables();
	        		String oldNames[] = new String[numTables];
	        		
	        		for(int i1 = 0; i1 < numTables; i1++){
	        			oldNames[i1] = tName[i1];
	        		}
	        		
	        		tName = new String[newNumTables];
	        		for(int i2 = 0; i2 < numTables; i2++){
	        			tName[i2] = oldNames[i2];
	        		}
	        		
	        		for(int i3 = numTables; i3 < newNumTables; i3++){
	        			tName[i3] = sub.getTableName(i3-numTables);
	        		}
	        		
	        		numTables = newNumTables;
	        	}
	        }
	        if(newPt.getWhereClause() == null){
	        	hasWhereClause = false;
	        } else {
	        	hasWhereClause = true;
	        }
        } else {
        	isWhereClause = false;
        }
	}
	
	@Override
	public String getBPNLeftOperandColName() {
		return bpnLoperandColName;
	}

	@Override
	public String getBPNROperandColName() {
		return bpnRoperandColName;
	}

	@Override
	public String getBPNmethodName() {
		return bpnMethodName;
	}

	@Override
	public String getBetweenColumnName() {
		return betweenColName;
	}

	@Override
	public void getColumnName() {
		for(int i = 0; i < columnName.length; i++)
			System.out.println("ColumnName: " + columnName[i]);
		
	}

	@Override
	public String getGroupByColName() {
		return groupByColName;
	}

	@Override
	public String getInColumnName() {
		return inColName;
	}


	@Override
	public String getJoinLeftAliasTableName() {
		return joinLeftAliasTableName;
	}


	@Override
	public String getJoinLeftTableName() {
		return joinLeftTableName;
	}


	@Override
	public String getJoinRightAliasTableName() {
		return joinRightAliasTableName;
	}


	@Override
	public String getJoinRightTableName() {
		return joinRightTableName;
	}


	@Override
	public String getLikeCharacter() {
		return likeCharacter;
	}

	@Override
	public String getSType() {
		return sType;
	}

	@Override
	public int getNumberOfTables() {
		return numTables;
	}

	/**
	 * Valid indices run from 0 to getNumberOfTables()-1, with outer tables first and subquery
	 * tables after; a FROM item without a base table gives null.
	 */
	@Override
	public String getTableName(int index) {
		return tName[index];
	}
	
	@Override
	public String getlikeColName() {
		return likeColumnName;
	}

	@Override
	public String getlikeMethod() {
		return likeMethod;
	}

	@Override
	public boolean hasBetween() {
		return hasBetween;
	}

	@Override
	public boolean hasLike() {
		return hasLike;
	}

	@Override
	public boolean hasSubquery() {
		return hasSubquery;
	}

	@Override
	public boolean hasWhereClause() {
		return hasWhereClause;
	}

	@Override
	public boolean isDistinct() {
		return isDistinct;
	}

	@Override
	public boolean isWhereClause() {
		return isWhereClause;
	}


	/**
	 * Not part of SqlStatement, so callers holding only the interface type cannot reach it.
	 */
	public String getAliasTableName() {
		return aliasTableName;
	}


	@Override
	public boolean isWhereClauseHasSubquery() {
		return isWhereClauseHasSubquery;
	}

}

/*
 * Parses one UPDATE text with Derby's embedded parser stopped after parsing and records its
 * statement type and the tables it touches: the target table first, then, when the whole WHERE
 * clause is a subquery, that subquery's tables. Every predicate getter returns a fixed null or
 * false, so only getSType, getNumberOfTables and getTableName carry data.
 */
package org.apache.derby.impl.sql.compile;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.derby.iapi.sql.conn.LanguageConnectionContext;
import org.apache.derby.impl.jdbc.EmbedConnection;

public class SqlUpdateStatement implements SqlStatement{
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
	String columnName;
	String updateValue;

	/**
	 * Each predicate and join getter from here down to isWhereClauseHasSubquery returns a
	 * constant.
	 */
	@Override
	public String getBPNLeftOperandColName() {
		return null;
	}

	@Override
	public String getBPNROperandColName() {
		return null;
	}

	@Override
	public String getBPNmethodName() {
		return null;
	}

	@Override
	public String getBetweenColumnName() {
		return null;
	}

	/**
	 * Does nothing for updates.
	 */
	@Override
	public void getColumnName() {
	}

	@Override
	public String getGroupByColName() {
		return null;
	}

	@Override
	public String getInColumnName() {
		return null;
	}

	@Override
	public String getJoinLeftAliasTableName() {
		return null;
	}

	@Override
	public String getJoinLeftTableName() {
		return null;
	}

	@Override
	public String getJoinRightAliasTableName() {
		return null;
	}

	@Override
	public String getJoinRightTableName() {
		return null;
	}
	
	@Override
	public String getlikeColName() {
		return null;
	}

	@Override
	public String getLikeCharacter() {
		return null;
	}

	@Override
	public String getlikeMethod() {
		return null;
	}


	@Override
	public boolean hasBetween() {
		return false;
	}

	@Override
	public boolean hasLike() {
		return false;
	}

	@Override
	public boolean hasSubquery() {
		return false;
	}

	@Override
	public boolean hasWhereClause() {
		return false;
	}

	@Override
	public boolean isDistinct() {
		return false;
	}

	@Override
	public boolean isWhereClause() {
		return false;
	}

	@Override
	public boolean isWhereClauseHasSubquery() {
		return false;
	}

	@Override
	public String getSType() {
		return sType;
	}

	@Override
	public int getNumberOfTables() {
		return numTables;
	}

	@Override
	public String getTableName(int tableNum) {
		return tName[tableNum];
	}

	
    public SqlUpdateStatement(String query) throws Exception {
		ASTParser astparse = new ASTParser();
       
	    // Same stop-after-parsing setup as SqlSelectStatement: the prepare is expected to end with
	    // SQLState STOPPED_AFTER_PARSING, and only that state is swallowed.
	    System.setProperty( DERBY_DEBUG_SETTING, STOP_AFTER_PARSING );
        Class.forName(  DRIVER_NAME  );

        Connection conn = DriverManager.getConnection(  CONNECTION_URL  );
        try {
        ((EmbedConnection) conn).getLanguageConnection().setASTVisitor( astparse );

        try {
                conn.prepareStatement( query );
        } catch ( SQLException e) {
            if (!STOPPED_AFTER_PARSING.equals( e.getSQLState() )) { throw e;}
        }
        
        LanguageConnectionContext lcc =
                (LanguageConnectionContext) ((EmbedConnection) conn).getContextManager().
                getContext( LANG_CONNECTION );
        // The last parsed tree must be an UpdateNode whose result set is a SelectNode, and that
        // node's WHERE clause is read as the UPDATE's WHERE clause.
        UpdateNode pt = (UpdateNode)lcc.getLastQueryTree();
        SelectNode currentNode = (SelectNode)pt.getResultSetNode();
        ValueNode whereClause = currentNode.getWhereClause();
        // Starts with the single target table; numTables grows only if a subquery is appended
        // below.
        numTables = 1;
        tName = new String[numTables];
        sType = pt.statementToString();
        tName[0] = pt.targetTableName.toString();
        
        if(whereClause!=null){
            String full = whereClause.getClass().getName();
            String clauseName = full.substring(full.lastIndexOf(".")+1,full.length());
            // Only a WHERE clause that is itself a SubqueryNode is handled; a subquery inside a
            // comparison or another predicate adds no tables.
            if(clauseName.equals("SubqueryNode")){
            	SubqueryNode subquery = (SubqueryNode) whereClause;
            	// Uses the SubqueryNode constructor, which reads the already parsed subtree
            	// without opening a second connection.
            	SqlSelectStatement sub = new SqlSelectStatement(subquery);
        		
            	// append the subquery's table names to tName
        		int newNumTables = numTables + sub.getNumberOfTables();
        		String oldNames[] = new String[numTables];
        		
        		for(int i1 = 0; i1 < numTables; i1++){
        			oldNames[i1] = tName[i1];
        		}
        		
        		tName = new String[newNumTables];
        		for(int i2 = 0; i2 < numTables; i2++){
        			tName[i2] = oldNames[i2];
        		}
        		
        		// Example: target table plus a two-table subquery gives numTables 3, with the
        		// subquery tables at indices 1 and 2.
        		for(int i3 = numTables; i3 < newNumTables; i3++){
        			tName[i3] = sub.getTableName(i3-numTables);
        		}
        		
        		// Updated after the copy loops, which use the old count as the offset for the
        		// subquery names.
        		numTables = newNumTables;
            }
        }
        
        } finally {
            // As in SqlSelectStatement, close failures are ignored.
            try{ conn.close(); } catch ( Exception e ) {}
        }
    }
    
}

/*
 * Parses an INSERT the same way as SqlDeleteStatement. It prepares the query on an embedded
 * in-memory Derby connection with ASTParser as the visitor, swallows only the 42Z55 stop, and
 * reads the InsertNode left as the last query tree. Only getSType, getNumberOfTables and
 * getTableName carry results. A refused query or one of another kind ends the constructor with an
 * exception, and the connection is still closed.
 */
package org.apache.derby.impl.sql.compile;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.derby.iapi.sql.conn.LanguageConnectionContext;
import org.apache.derby.impl.jdbc.EmbedConnection;

/**
 * Parses one INSERT and records its target table plus the tables of the SELECT that gives its rows. Every
 * other getter returns a fixed null or false, whatever the query.
 */
public class SqlInsertStatement implements SqlStatement{
	public static final String DRIVER_NAME = "org.apache.derby.jdbc.EmbeddedDriver";
    public static final String CONNECTION_URL = "jdbc:derby:memory:dummy;create=true";
    public static final String DERBY_DEBUG_SETTING = "derby.debug.true";
    public static final String STOP_AFTER_PARSING = "StopAfterParsing";
    public static final String STOPPED_AFTER_PARSING = "42Z55";
    public static final String SHUTDOWN_URL = "jdbc:derby:;shutdown=true";
    public static final String LANG_CONNECTION = "LanguageConnectionContext";
	
    /**
     * Set only by the constructor. getTableName accepts 0 to numTables-1, and any other index
     * throws ArrayIndexOutOfBoundsException.
     */
    String sType;
	int numTables;
	String[] tName;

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

	
    public SqlInsertStatement(String query) throws Exception {
		ASTParser astparse = new ASTParser();
       
	    // Needed before prepareStatement: ASTParser.end checks this process-wide property and
	    // throws 42Z55 only when it holds StopAfterParsing.
	    System.setProperty( DERBY_DEBUG_SETTING, STOP_AFTER_PARSING );
        Class.forName(  DRIVER_NAME  );

        Connection conn = DriverManager.getConnection(  CONNECTION_URL  );
        // The outer try makes sure the connection is closed on every path, including a rethrown
        // SQLException or a ClassCastException.
        try {
        ((EmbedConnection) conn).getLanguageConnection().setASTVisitor( astparse );

        try {
                // When parsing succeeds, ASTParser stores the tree and throws 42Z55, which is
                // ignored. A syntax error carries another SQLState and propagates.
                conn.prepareStatement( query );
        } catch ( SQLException e) {
            if (!STOPPED_AFTER_PARSING.equals( e.getSQLState() )) { throw e;}
        }
        
        LanguageConnectionContext lcc =
                (LanguageConnectionContext) ((EmbedConnection) conn).getContextManager().
                getContext( LANG_CONNECTION );
        // A statement that is not an INSERT throws ClassCastException here.
        InsertNode pt = (InsertNode)lcc.getLastQueryTree();
        // Gives the kind of statement, here INSERT, for getSType.
        sType = pt.statementToString();
        // The target table is always tName[0]. When the rows come from a SELECT, the base tables
        // of its from list follow; INSERT ... VALUES has the target alone.
        ResultSetNode rows = pt.getResultSetNode();
        FromList tables = rows instanceof SelectNode ? rows.getFromList() : null;
        // For INSERT INTO t SELECT * FROM u, v, the from list has two entries, so numTables is 3
        // and tName is {T, U, V}.
        numTables = 1 + (tables == null ? 0 : tables.size());
        tName = new String[numTables];
        tName[0] = pt.targetTableName.toString();
        for(int i = 1; i < numTables; i++){
        	// Each from list entry is cast to FromTable, and its base table name is stored in from
        	// list order after the target.
        	tName[i] = ((FromTable) tables.elementAt(i-1)).getBaseTableName();
        }
        } finally {
            // As in SqlSelectStatement, close failures are ignored.
            try{ conn.close(); } catch ( Exception e ) {}
        }
    }
    
}

package org.apache.derby.impl.sql.compile;

import org.apache.derby.iapi.error.StandardException;
import org.apache.derby.iapi.reference.SQLState;
import org.apache.derby.iapi.sql.compile.ASTVisitor;
import org.apache.derby.iapi.sql.compile.Visitable;

/**
 * Stops the compilation right after parsing. Derby's release builds leave out the code behind
 * derby.debug.true=StopAfterParsing, so this visitor, installed on the connection, does the same:
 * it keeps the root of the freshly parsed tree, stores it as the last query tree and ends
 * prepareStatement with SQLState 42Z55.
 */
public class ASTParser implements ASTVisitor {
	
	QueryTreeNode root;
	
	@Override
	public void initializeVisitor() throws StandardException {
	}

	@Override
	public void teardownVisitor() throws StandardException {
	}

	@Override
	public void begin(String statementText, int phase) throws StandardException {
		root = null;
	}

	@Override
	public void end(int phase) throws StandardException {
		if(phase == AFTER_PARSE && root != null
				&& SqlSelectStatement.STOP_AFTER_PARSING.equals(System.getProperty(SqlSelectStatement.DERBY_DEBUG_SETTING))){
			root.getLanguageConnectionContext().setLastQueryTree(root);
			throw StandardException.newException(SQLState.LANG_STOP_AFTER_PARSING);
		}
	}

	@Override
	public Visitable visit(Visitable node) throws StandardException {
		// the first node visited is the root of the tree
		if(root == null){
			root = (QueryTreeNode) node;
		}
		return node;
	}

	@Override
	public boolean visitChildrenFirst(Visitable node) {
		return false;
	}

	@Override
	public boolean stopTraversal() {
		return root != null;
	}

	@Override
	public boolean skipChildren(Visitable node) throws StandardException {
		return true;
	}

}

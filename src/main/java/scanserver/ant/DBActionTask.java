/*
 * Ant task that runs one create or drop operation on the database, user or schema. The action
 * attribute picks the DatabaseUtils method and passes it "create" or "drop", together with the
 * merged settings and the base directory.
 */
package scanserver.ant;

import org.apache.tools.ant.BuildException;

import scanserver.util.DatabaseUtils;

public class DBActionTask extends BaseDBTask {
	
	protected String action;
	
	public void setAction(String action) {
		this.action = action;
	}
	
	public void execute() throws BuildException {
		// This check runs before the class loader swap, so no restore is needed when it fails.
		if(action == null || action.isEmpty()) {
			throw new BuildException("Missing property action");
		}
		// The task's own loader is made the thread context loader during the work, so lookups
		// through the context loader see the task's classpath. The finally block restores the old
		// loader on every path.
		ClassLoader oldCtxLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		
		try {
			copyProjectProperties();
			if(action.equals("create_database")){
				DatabaseUtils.doDatabaseAction(dbProps, getPersistenceDir(), "create");
			}
			else if(action.equals("create_user")){
				DatabaseUtils.doUserAction(dbProps, getPersistenceDir(), "create");
			}
			else if(action.equals("create_schema")){
				DatabaseUtils.doSchemaAction(dbProps, getPersistenceDir(), "create");
			}
			else if(action.equals("drop_database")){
				DatabaseUtils.doDatabaseAction(dbProps, getPersistenceDir(), "drop");
			}
			else if(action.equals("drop_user")){
				DatabaseUtils.doUserAction(dbProps, getPersistenceDir(), "drop");
			}
			else if(action.equals("drop_schema")){
				DatabaseUtils.doSchemaAction(dbProps, getPersistenceDir(), "drop");
			}
			else {
				throw new BuildException(String.format("Unknown action [%s]", action));
			}
		}
		catch(Exception ex) {
			// BuildExceptions, such as the unknown-action one, pass through unchanged; any other
			// exception is wrapped.
			throw (ex instanceof BuildException) ?  (BuildException)ex : new BuildException(ex);
		}
		finally {
			Thread.currentThread().setContextClassLoader(oldCtxLoader);			
		}
	}
	
}

package scanserver.ant;

import org.apache.tools.ant.BuildException;

import scanserver.util.DatabaseUtils;

/**
 * Seeds a newly created schema with the default records (DatabaseUtils.initializeSchema, which runs
 * DatabaseInitJob); target "initialize" of db-config.xml.
 */
public class InitializeSchemaTask extends BaseDBTask {

	public void execute() throws BuildException {
		ClassLoader oldCtxLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		try {
			copyProjectProperties();
			DatabaseUtils.initializeSchema(dbProps);
		}
		catch(Exception ex) {
			throw new BuildException(ex);
		}
		finally {
			Thread.currentThread().setContextClassLoader(oldCtxLoader);
		}
	}
}

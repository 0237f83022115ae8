/*
 * Ant task that reads the schema version and identifier through PersistenceUtil.getDbSchemaInfo
 * and writes them into project properties whose names come from the attributes. Element 0 is taken
 * as the version and element 1 as the identifier; an unset attribute skips that value.
 */
package scanserver.ant;

import org.apache.tools.ant.BuildException;

import scanserver.util.PersistenceUtil;

public class GetDBInfoTask extends BaseDBTask {
	
	private String versionProperty;
	private String uuidProperty;
	
	public void setVersionProperty(String property) {
		versionProperty = property;
	}
	public void setUuidProperty(String property) {
		uuidProperty = property;
	}
	
	public void execute() throws BuildException {

		// This runs outside the try, so its exceptions are not wrapped in BuildException.
		copyProjectProperties();		
		try {
			String[] dbInfo = PersistenceUtil.getDbSchemaInfo(dbProps);
			if(versionProperty != null) {
				getProject().setProperty(versionProperty, dbInfo[0]);
			}
			if(uuidProperty != null) {
				getProject().setProperty(uuidProperty, dbInfo[1]);
			}
		}
		catch(Exception ex) {
			throw new BuildException(ex);
		}
	}
}

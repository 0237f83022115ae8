/*
 * Ant task that asks DatabaseUtils which rights the configured database user has. The attributes
 * name the output properties, and every entry in the returned map is copied into the project
 * properties. The nested Admin variant does the same over an admin connection from
 * PersistenceUtil, and closes that connection in finally.
 */
package scanserver.ant;

import java.sql.Connection;
import java.util.Map;

import org.apache.tools.ant.BuildException;

import daltetec.util.SafeMethods;

import scanserver.util.DatabaseUtils;
import scanserver.util.PersistenceUtil;

public class GetDBUserPermissionsTask extends BaseDBTask {
	
	protected String createDBProp = null;
	protected String createUserProp = null;
	protected String createSchemaProp = null;
	protected String alterSchemaProp = null;
	protected String accessSchemaProp = null;
	
	public void setCanCreateDatabaseProperty(String prop) {
		createDBProp = prop;
	}
	public void setCanCreateUserProperty(String prop) {
		createUserProp = prop;
	}
	public void setCanCreateSchemaProperty(String prop) {
		createSchemaProp = prop;
	}
	public void setCanAlterSchemaProperty(String prop) {
		alterSchemaProp = prop;
	}
	public void setCanAccessSchemaProperty(String prop) {
		accessSchemaProp = prop;
	}
	
	public void execute() throws BuildException {
		try {
			copyProjectProperties();
			Map outputProps = DatabaseUtils.getDBUserPermissions(
					dbProps, createDBProp, createUserProp, createSchemaProp, alterSchemaProp, accessSchemaProp);
			// Keys and values are cast to String. A non-String entry raises ClassCastException,
			// which the catch wraps in a BuildException.
			for(Object key: outputProps.keySet()) {
				getProject().setProperty((String)key, (String)outputProps.get(key));
			}
		}
		catch(Exception ex) {
			throw new BuildException(ex);
		}
	}
	
	/**
	 * Reuses the parent's property-name fields, but passes an explicit admin connection to the
	 * DatabaseUtils overload.
	 */
	public static class Admin extends GetDBUserPermissionsTask {
		
		@Override
		public void execute() throws BuildException {
			// Starts as null so the finally block has a value to close even when
			// connectToDBasAdmin throws.
			Connection adminCon = null;
			try {
				copyProjectProperties();
				adminCon = PersistenceUtil.connectToDBasAdmin(dbProps);
				Map outputProps = DatabaseUtils.getDBUserPermissions(
						adminCon, dbProps, createDBProp, createUserProp, createSchemaProp, alterSchemaProp, accessSchemaProp);
				for(Object key: outputProps.keySet()) {
					getProject().setProperty((String)key, (String)outputProps.get(key));
				}
			}
			catch(Exception ex) {
				throw new BuildException(ex);
			}
			finally {
				SafeMethods.close(adminCon);
			}
		}
	}
}

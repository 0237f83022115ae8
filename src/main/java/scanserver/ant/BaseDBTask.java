/*
 * Base for Ant tasks that collect database settings in one shared Properties object. The attribute
 * setters store values under fixed scanapp keys, and copyProjectProperties merges in project
 * properties whose names start with scanapp. or hibernate. Subclasses call copyProjectProperties
 * in execute and pass the result, with the project base directory, to database helpers.
 */
package scanserver.ant;

import java.io.File;
import java.util.Properties;

import org.apache.tools.ant.Task;

import daltetec.ant.Log4jHelper;

public abstract class BaseDBTask extends Task {
	
	//put all properties for db access into this Properties object so they can be
	//maintained in one place
	protected Properties dbProps = new Properties();
	
	public void init() {
		Log4jHelper.log4jInit(getProject(), this);
	}

	public void setJdbcUrl(String jdbcUrl) {
		dbProps.put("scanapp.jdbc.url.app", jdbcUrl);
	}

	public void setDbUser(String dbUser) {
		dbProps.put("scanapp.db.username", dbUser);
	}
	public void setDbPwd(String dbPwd) {
		dbProps.put("scanapp.db.userpwd", dbPwd);
	}

	public void setDbName(String dbName) {
		dbProps.put("scanapp.db.name", dbName);
	}
	
	public void setDbSchema(String dbSchema) {
		dbProps.put("scanapp.db.schema", dbSchema);
	}

	/**
	 * Ant applies attribute setters before execute, so a project property with the same key (e.g.
	 * scanapp.db.username) overwrites the value given through setDbUser.
	 */
	protected void copyProjectProperties() {
		for (Object key : getProject().getProperties().keySet()) {
			if(key instanceof String) {
				String propName = (String)key;
				if(propName.startsWith("scanapp.") || propName.startsWith("hibernate.")) {
					String propValue = getProject().getProperty(propName);
					dbProps.put(propName, propValue);
				}
			}
		}
	}
	protected File getPersistenceDir() {
		return getProject().getBaseDir();
	}

}

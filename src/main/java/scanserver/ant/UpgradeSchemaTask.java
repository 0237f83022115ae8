/*
 * Ant task that merges scanapp. and hibernate. project properties into the settings and passes
 * them, with the base directory, to DbUpgrades.upgradeSchema, wrapping any failure in
 * BuildException.
 */
package scanserver.ant;

import org.apache.tools.ant.BuildException;

import scanserver.util.DbUpgrades;

public class UpgradeSchemaTask extends BaseDBTask {
	
	public void execute() throws BuildException {
		try {
			copyProjectProperties();
			DbUpgrades.upgradeSchema(dbProps, getPersistenceDir());
		}
		catch(Exception ex) {
			throw new BuildException(ex);
		}
	}
}

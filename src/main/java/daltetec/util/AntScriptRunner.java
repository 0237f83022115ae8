package daltetec.util;

import java.io.File;
import java.io.PrintStream;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Runs targets of an Ant build file in this JVM.
 */
public class AntScriptRunner {

    /**
     * A build file that cannot be read, or a target that failed.
     */
    public static class AntException extends Exception {

        private static final long serialVersionUID = 1L;

        public AntException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final File buildFile;
    private final Project project;

    /**
     * @param buildFile the build file; its folder is the base folder
     * @param log where the build messages go, null for none
     * @param logLevel the most detailed Ant message level written (Project.MSG_ERR is 0)
     */
    public AntScriptRunner(File buildFile, PrintStream log, int logLevel) throws AntException {
        this.buildFile = buildFile;
        project = new Project();
        if (log != null) {
            DefaultLogger logger = new DefaultLogger();
            logger.setOutputPrintStream(log);
            logger.setErrorPrintStream(log);
            logger.setMessageOutputLevel(logLevel);
            project.addBuildListener(logger);
        }
        try {
            project.setUserProperty("ant.file", buildFile.getAbsolutePath());
            project.init();
            ProjectHelper helper = ProjectHelper.getProjectHelper();
            project.addReference(ProjectHelper.PROJECTHELPER_REFERENCE, helper);
            helper.parse(project, buildFile);
        } catch (BuildException ex) {
            throw new AntException("Cannot read build file " + buildFile, ex);
        }
    }

    /**
     * Sets the properties as user properties: they win over those the build file sets.
     */
    public void setProperties(Properties props) {
        props.stringPropertyNames().forEach(name -> project.setUserProperty(name, props.getProperty(name)));
    }

    public void runTarget(String target) throws AntException {
        try {
            project.fireBuildStarted();
            project.executeTarget(target);
            project.fireBuildFinished(null);
        } catch (BuildException ex) {
            project.fireBuildFinished(ex);
            throw new AntException("Target " + target + " of " + buildFile + " failed", ex);
        }
    }
}

package daltetec.ant;


import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Property;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Lets the log4j output of code run by Ant tasks show in the Ant build log.
 */
public class Log4jHelper {

    private static final String APPENDER_NAME = "ant-build-log";

    private Log4jHelper() {
    }

    /**
     * Routes log4j events to the build log of project (once per project; later tasks of the same
     * build reuse the route).
     */
    public static synchronized void log4jInit(Project project, Task task) {
        if (project == null || project.getReference(APPENDER_NAME) != null) {
            return;
        }
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();
        // the route of an earlier build: the root logger keeps one appender per name
        config.getRootLogger().removeAppender(APPENDER_NAME);
        AntAppender appender = new AntAppender(project, task);
        appender.start();
        config.getRootLogger().addAppender(appender, null, null);
        ctx.updateLoggers();
        project.addReference(APPENDER_NAME, appender);
    }

    private static class AntAppender extends AbstractAppender {

        private final Project project;
        private final Task task;

        AntAppender(Project project, Task task) {
            super(APPENDER_NAME, null, null, true, Property.EMPTY_ARRAY);
            this.project = project;
            this.task = task;
        }

        @Override
        public void append(LogEvent event) {
            String msg = event.getMessage().getFormattedMessage();
            Level level = event.getLevel();
            int antLevel = level.isMoreSpecificThan(Level.ERROR) ? Project.MSG_ERR
                    : level.isMoreSpecificThan(Level.WARN) ? Project.MSG_WARN
                    : level.isMoreSpecificThan(Level.INFO) ? Project.MSG_INFO
                    : level.isMoreSpecificThan(Level.DEBUG) ? Project.MSG_VERBOSE : Project.MSG_DEBUG;
            project.log(task, msg, event.getThrown(), antLevel);
        }
    }
}

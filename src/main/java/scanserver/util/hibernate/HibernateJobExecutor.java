package scanserver.util.hibernate;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.hibernate.MappingException;
import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.BootstrapServiceRegistry;
import org.hibernate.boot.registry.BootstrapServiceRegistryBuilder;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;

import daltetec.util.SafeMethods;

import scanserver.util.PersistenceUtil;

/**
 * Utility class that allows to easily run and configure a list of Hibernate
 * jobs.
 * 
 */
public class HibernateJobExecutor implements AutoCloseable {

  private List<Job> jobs = new ArrayList<>();
  private Metadata metadata = null;
  private BootstrapServiceRegistry bootRegistry = null;
  private StandardServiceRegistry serviceRegistry = null;
  private SessionFactory sessionFactory = null;
  private boolean stopOnError = true;
  private String jdbcUrl = null;
  private boolean configured = false;
  private boolean autoClose = true;
  private final List<Mapping> mappings = new ArrayList<>();
  private final Properties properties = new Properties();
  private final ClassLoader classLoader;
  private String outputVar = null;
  private StringBuilder jobsOutput = new StringBuilder();

  public HibernateJobExecutor(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  /**
   * Sets whether the HibernateJobExecutor should automatically close its
   * instances once it finishes the execution of all the jobs.
   *
   * The default value is true.
   */
  public void setAutoClose(boolean autoClose) {
    this.autoClose = autoClose;
  }

  /**
   * Set the jdbc url to use. If not set <tt>scanapp.jdbc.url.app</tt> property
   * will be used
   *
   * @param jdbcUrl
   */
  public void setJdbcUrl(String jdbcUrl) {
    this.jdbcUrl = jdbcUrl;
  }

  public void setOutputVar(String outputVarName) {
    this.outputVar = outputVarName;
  }

  /**
   * Initial list of jobs. Additional jobs can be added using {@link #addJob(scanserver.util.hibernate.HibernateJobExecutor.Job) }
   * before invoking {@link #executeJobs() }
   *
   * @param jobs
   * @see #addJob(scanserver.util.hibernate.HibernateJobExecutor.Job)
   */
  public void setJobs(List<Job> jobs) {
    this.jobs = jobs;
  }

  /**
   * Adds a new job. It must be invoked before {@link #executeJobs()}
   *
   * @param job
   * @see #executeJobs()
   */
  public void addJob(Job job) {
    this.jobs.add(job);
  }

  /**
   * Adds a mapping. It must be invoked before {@link #configure(java.util.Map) }
   *
   * @param mapping
   * @see #configure(java.util.Map)
   */
  public void addMapping(Mapping mapping) {
    if (configured) {
      throw new RuntimeException("HibernateJobExecutor already configured");
    }
    this.mappings.add(mapping);
  }

  public void setStopOnError(boolean stopOnError) {
    this.stopOnError = stopOnError;
  }

  /**
   * Every entry is copied as a string, so a null value in props throws a NullPointerException.
   */
  public void configure(Map<?, ?> props) {
    if (configured) {
      throw new RuntimeException("HibernateJobExecutor already configured");
    }

    // copy all necessary properties
    for (Object prop : props.keySet()) {
      properties.setProperty(prop.toString(), props.get(prop).toString());
    }
    // Set after the copy, so a caller's property cannot turn the second-level cache on.
    properties.setProperty("hibernate.cache.use_second_level_cache", "false");

    // initialize required jdbc url
    if (jdbcUrl == null) {
      // An explicit setJdbcUrl value wins; the property is read only when none was set.
      jdbcUrl = properties.getProperty("scanapp.jdbc.url.app");
    }

    // initialize NullSafeString based on the classloader of the configured jobs
    final String dbTypeStr = properties.getProperty("scanapp.db.type");
    try {
      // * use the classloader to get a NullSafeString class (ie. the classloader used by the jobs -- as
      //  we cannot suppose NullSafeString is in the classpath of our classloader)
      // * invoke its initializeEmptyStringTreatement method
      Class c = classLoader.loadClass("scanserver.util.hibernate.NullSafeString");
      Method m = c.getMethod("initializeEmptyStringTreatement", String.class);
      m.invoke(null, dbTypeStr);
    } catch (Exception ex) {
      // NOTE: the throw is always performed last, so the code following
      // the try-catch blocks is never reached on failure
      if (dbTypeStr.equals("oracle")) {
        try {
          Class c = classLoader.loadClass("scanserver.util.hibernate.NullSafeString");
          Method m = c.getMethod("enableEmptyStringTreatingForOracle");
          m.invoke(null);
          ex = null;
        } catch (Exception ex1) {
          ex = new RuntimeException(
              "Failed to enable empty string treatment for oracle DB",
              ex1);
        }
      }
      if (ex != null) {
        throw new RuntimeException(String.format(
            "Failed to initialize empty string treatment on NullSafeString with classloader [%s]",
            classLoader), ex);
      }
    }

    // NOTE: (code duplication)
    // check ObjectXmlType
    try {
      // * use the classloader to get a ObjectXmlType class (ie. the classloader used by the jobs -- as
      //  we cannot suppose ObjectXmlType is in the classpath of our classloader)
      // * invoke its initializeSqlType method
      Class c = classLoader.loadClass("scanserver.util.hibernate.ObjectXmlType");
      Method m = c.getMethod("initializeSqlType", String.class);
      m.invoke(null, dbTypeStr);
    } catch (Exception ex) {
      // NOTE: the throw is always performed last, so the code following
      // the try-catch blocks is never reached on failure
      if (dbTypeStr.equals("postgresql")) {
        try {
          Class c = classLoader.loadClass("scanserver.util.hibernate.ObjectXmlType");
          Method m = c.getMethod("setSqlTypeForPostgreSQL");
          m.invoke(null);
          ex = null;
        } catch (Exception ex1) {
          ex = new RuntimeException(
              "Failed to invoke setSqlTypeForPostgreSQL on ObjectXmlType",
              ex1);
        }
      }
      if (ex != null) {
        throw new RuntimeException(String.format(
            "Failed to initialize SqlType on ObjectXmlType with classloader [%s]",
            classLoader), ex);
      }
    }

    // NOTE: (code duplication)
    // check UnlimitedStringType
    try {
      // * use the classloader to get a UnlimitedStringType class (ie. the classloader used by the jobs -- as
      //  we cannot suppose UnlimitedStringType is in the classpath of our classloader)
      // * invoke its initializeSqlType method
      Class c = classLoader.loadClass("scanserver.util.hibernate.UnlimitedStringType");
      Method m = c.getMethod("initializeSqlType", String.class);
      m.invoke(null, dbTypeStr);
    } catch (Exception ex) {
      // NOTE: the throw is always performed last, so the code following
      // the try-catch blocks is never reached on failure
      if (dbTypeStr.equals("postgresql")) {
        try {
          Class c = classLoader.loadClass("scanserver.util.hibernate.UnlimitedStringType");
          Method m = c.getMethod("setSqlTypeForPostgreSQL");
          m.invoke(null);
          ex = null;
        } catch (Exception ex1) {
          ex = new RuntimeException(
              "Failed to invoke setSqlTypeForPostgreSQL on UnlimitedStringType",
              ex1);
        }
      }
      if (ex != null) {
        throw new RuntimeException(String.format(
            "Failed to initialize SqlType on UnlimitedStringType with classloader [%s]",
            classLoader), ex);
      }
    }

    // everything done, mark
    configured = true;
  }

  /**
   * Runs the jobs in list order, loading each class through the executor's class loader.
   */
  public void executeJobs() throws Exception {
    try {
      for (Job job : this.jobs) {
        try {
          Class jc = classLoader.loadClass(job.jobClass);
          HibernateJob hj;
          if (job.jobArgs != null) {
            Class[] argTypes = new Class[job.jobArgs.length];
            for (int i = 0; i < job.jobArgs.length; i++) {
              argTypes[i] = job.jobArgs[i].getClass();
            }
            // getConstructor matches the exact runtime classes of the arguments, so a constructor
            // declaring a supertype or a primitive parameter is not found. A null argument throws
            // at getClass.
            Constructor cons = jc.getConstructor(argTypes);
            hj = (HibernateJob) cons.newInstance(job.jobArgs);
          } else {
            hj = (HibernateJob) jc.newInstance();
          }
          hj.setExecutor(this);
          hj.execute();
          // Output is appended only when execute returns normally, in job order.
          jobsOutput.append(hj.getOutput());
        } catch (Exception ex) {
          // With stopOnError false, the exception is dropped and the next job still runs.
          if (stopOnError) {
            throw ex;
          }
        }
      }
    } finally {
      // Runs on success and on failure, so autoClose releases the registries even when a job
      // throws.
      if (this.autoClose) {
        this.close();
      }
    }
  }

  /**
   * Releases the factory before the registries it was built on, and the standard registry before
   * the bootstrap one. Each field is nulled after release, so repeated calls are harmless.
   */
  public void close() {
    // close the SessionFactory if initialized
    if (sessionFactory != null) {
      SafeMethods.close(sessionFactory);
      sessionFactory = null;
    }
    // close the StandardServiceRegistry if initialized
    if (serviceRegistry != null) {
      StandardServiceRegistryBuilder.destroy(serviceRegistry);
      serviceRegistry = null;
    }
    // close the BootstrapServiceRegistry if initialized
    if (bootRegistry != null) {
      BootstrapServiceRegistryBuilder.destroy(bootRegistry);
      bootRegistry = null;
    }
  }

  // =======================================================================
  //                          PACKAGE METHODS
  // =======================================================================
  SessionFactory getSessionFactory(boolean admin) {
    // Built once. The admin flag only takes effect on the call that first builds the metadata;
    // later calls reuse it whatever flag they pass.
    if (sessionFactory == null) {
      sessionFactory = getMetadata(admin).buildSessionFactory();
    }
    return sessionFactory;
  }

  Metadata getMetadata(boolean admin) {
    if (metadata == null) {
      try {
        // Hibernate resolves mapping resources and types through the jobs' class loader.
        bootRegistry = new BootstrapServiceRegistryBuilder().applyClassLoader(classLoader).build();
        // Later settings override earlier ones, so the driver and url replace any same-named keys
        // copied from properties.
        StandardServiceRegistryBuilder ssrb
            = new StandardServiceRegistryBuilder(bootRegistry)
                .applySettings(properties)
                .applySetting("hibernate.connection.driver_class", properties.getProperty("scanapp.jdbc.driver"))
                .applySetting("hibernate.connection.url", jdbcUrl);

        // set authentication
        Properties authProps = PersistenceUtil.getAuthenticationProperties(properties, admin);
        if (authProps != null && authProps.size() > 0) {
          Enumeration propNames = authProps.propertyNames();
          while (propNames.hasMoreElements()) {
            String propName = (String) propNames.nextElement();
            // Each key is prefixed, e.g. "user" becomes "hibernate.connection.user".
            ssrb.applySetting("hibernate.connection." + propName, authProps.getProperty(propName));
          }
        }

        serviceRegistry = ssrb.build();
        MetadataSources metadataSources = new MetadataSources(serviceRegistry);
        // Mappings are read only here, so additions made after the first metadata build are
        // ignored.
        for (Mapping mapping : mappings) {
          try {
            metadataSources.addResource(mapping.resource);
          } catch (MappingException ex) {
            throw ex;
          }
        }

        // On any failure, the registries built so far are destroyed and metadata stays null, so
        // the next call starts over. Checked exceptions are wrapped in RuntimeException.
        metadata = metadataSources.buildMetadata();
      } catch (Exception ex) {
        // close the StandardServiceRegistry if initialized
        if (serviceRegistry != null) {
          StandardServiceRegistryBuilder.destroy(serviceRegistry);
          serviceRegistry = null;
        }
        // close the BootstrapServiceRegistry if initialized
        if (bootRegistry != null) {
          BootstrapServiceRegistryBuilder.destroy(bootRegistry);
          bootRegistry = null;
        }
        throw (ex instanceof RuntimeException)
            ? (RuntimeException) ex
            : new RuntimeException(ex);
      }
    }
    return metadata;
  }

  Properties getDbConfigProperties() {
    // Returns the live object, not a copy.
    return properties;
  }

  // =======================================================================
  //                        INNER CLASSES
  // =======================================================================
  public static class Mapping {

    private String resource = null;

    public Mapping() {
    }

    public Mapping(String resource) {
      this.resource = resource;
    }

    /**
     * Sets the resource to load
     *
     * @param resource
     */
    public void setResource(String resource) {
      this.resource = resource;
    }
  }

  public static class Job {

    private String jobClass = null;
    private Object[] jobArgs = null;

    public Job() {
    }

    public Job(String jobClass) {
      this.jobClass = jobClass;
    }

    /**
     * Sets the class of the job to execute
     *
     * @param jobClass
     */
    public void setJobClass(String jobClass) {
      this.jobClass = jobClass;
    }

    /**
     * Sets the job arguments. The public constructor whose parameter types
     * match the classes of the arguments is used. Arguments will be passed in
     * the same order they appear in this array.
     *
     * @param jobArgs
     */
    public void setJobArguments(Object[] jobArgs) {
      this.jobArgs = jobArgs;
    }
  }

  public static class AntTask extends Task {

    /**
     * The executor loads jobs and helper types through the loader that loaded this task.
     */
    private HibernateJobExecutor jobExec = new HibernateJobExecutor(this.getClass().getClassLoader());

    public void setStopOnError(boolean stopOnError) {
      jobExec.setStopOnError(stopOnError);
    }

    /**
     * Set the jdbc url to use. If not set <tt>scanapp.jdbc.url.app</tt>
     * property will be used
     *
     * @param jdbcUrl
     */
    public void setJdbcUrl(String jdbcUrl) {
      jobExec.setJdbcUrl(jdbcUrl);
    }

    public void setOutput(String outVar) {
      jobExec.setOutputVar(outVar);
    }

    public Object createJob() {
      Job job = new Job();
      // Ant fills the returned object through its setters after this call. The list is changed
      // directly, without addMapping's configured check.
      jobExec.jobs.add(job);
      return job;
    }

    public Object createMapping() {
      Mapping mapping = new Mapping();
      jobExec.mappings.add(mapping);
      return mapping;
    }

    @Override
    public void execute() throws BuildException {
      // configure the jobs
      Properties props = new Properties();
      // Includes the scanapp.* keys that configure reads.
      props.putAll(getProject().getProperties());

      // set the value of the property "miriria.log"
      if (System.getProperty("miriria.log") == null
          || System.getProperty("miriria.log").isEmpty()) {
        // Only when unset or empty: for a base dir of /x/build this gives /x/logs.
        System.setProperty("miriria.log", new File(getProject().getBaseDir().getParent(), "logs").getAbsolutePath());
      }

      // set the context class loader to the one in which the ant task has been loaded
      ClassLoader oldCtxLoader = Thread.currentThread().getContextClassLoader();
      // Libraries that use the context loader then see the task's classes. The outer finally
      // restores it even when configure throws.
      Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
      try {
        jobExec.configure(props);

        // execute the jobs
        try {
          jobExec.executeJobs();

          // if an output property has been indicated, give it the output
          if (jobExec.outputVar != null) {
            // Reached only when no job exception propagated.
            getProject().setProperty(jobExec.outputVar, jobExec.jobsOutput.toString());
          }
        } catch (Exception ex) {
          throw new BuildException(ex);
        } finally {
          SafeMethods.close(jobExec);
        }
      } finally {
        Thread.currentThread().setContextClassLoader(oldCtxLoader);
      }
    }
  }
}

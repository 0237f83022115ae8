/*
 * JMX management interface for the operations DatabaseMonitor exposes once registered.
 */
package scanserver.released.monitoring;

public interface DatabaseMonitorMBean {
	
	public int checkTableRowCount(String tableName);
	public void checkConnectivity();

}

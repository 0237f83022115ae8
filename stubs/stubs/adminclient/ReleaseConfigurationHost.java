/*
 * Stand-in for the administration client (not part of this repository) as the host of the FileNet
 * P8 Export destination's configuration panel. It loads the panel by the class name in the
 * destination's definition, shows it in a window and does what the panel's javadoc asks of its
 * host: setRpcService, init with the destination's parameters, and on Save validateRC and
 * getValues, whose values it prints. Its RpcService runs the named RpcExecutor of the named
 * plug-in in this JVM, as the server runs it for the client. Start: see README, "Stand-ins".
 */
package stubs.adminclient;

import java.awt.BorderLayout;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import com.miriria.rpc.client.RpcException;
import com.miriria.rpc.client.RpcService;
import com.miriria.rpc.server.RpcContext;
import com.miriria.rpc.server.RpcExecutor;

import daltetec.model.release.DestinationHelper;
import daltetec.model.release.IInfoProvider;
import daltetec.model.release.IReleaseConfigurationPanel;
import daltetec.model.release.ReleaseDestination;
import daltetec.model.release.ReleaseParam;
import scanserver.released.dests.FilenetP8Helper;

public class ReleaseConfigurationHost {

	/**
	 * Runs an operation of a plug-in's executor: the executor class is loaded by the class loader
	 * of the plug-in (the DestinationHelper of that name), created, initialized, invoked and shut
	 * down. Any failure reaches the panel as the cause of an RpcException.
	 */
	public static class LocalRpcService implements RpcService {
		@Override
		public Object executePluginRpcSync(String executorClass, String operation, String pluginName,
				String callerClass, Serializable[] args) throws RpcException {
			try {
				ClassLoader loader = null;
				for (DestinationHelper helper : ServiceLoader.load(DestinationHelper.class))
					if (loader == null && helper.getName() != null && helper.getName().equals(pluginName))
						loader = helper.getClass().getClassLoader();
				if (loader == null)
					throw new IllegalArgumentException("No release destination plug-in named " + pluginName);
				RpcExecutor executor = (RpcExecutor) Class.forName(executorClass, true, loader).getConstructor()
						.newInstance();
				executor.initialize();
				try {
					return executor.invoke(new RpcContext() {
					}, operation, args);
				} finally {
					executor.shutdown();
				}
			} catch (Exception ex) {
				throw new RpcException("RPC " + operation + " of " + executorClass + " failed", ex);
			}
		}
	}

	private final ReleaseDestination destination = new FilenetP8Helper().getDefinition();
	private final IReleaseConfigurationPanel panel;
	private final JFrame frame = new JFrame("FileNet P8 Export");

	/**
	 * A release configuration of an index class with the given fields, whose destination connects
	 * with the given URL, user and password.
	 */
	public ReleaseConfigurationHost(String url, String user, String password, List<String> indexFields)
			throws Exception {
		List<ReleaseParam.Def> defs = new ArrayList<>();
		for (ReleaseParam p : destination.getParameters()) {
			if (p.getName().equals("WSURL"))
				p.setValue(url);
			else if (p.getName().equals("WSUser"))
				p.setValue(user);
			else if (p.getName().equals("WSPassword"))
				p.setValue(password);
			defs.add(p.getDef());
		}
		panel = (IReleaseConfigurationPanel) Class.forName(destination.getConfigurationHelperClass()).getConstructor()
				.newInstance();
		panel.setRpcService(new LocalRpcService());
		panel.init(defs, false, null, new IInfoProvider() {
			@Override
			public List<String> getIndexFieldNames() {
				return indexFields;
			}

			@Override
			public List<String> getOutVars() {
				return new ArrayList<>();
			}
		});
		JButton save = new JButton("Save");
		save.addActionListener(e -> {
			Map<String, String> values = save();
			if (values != null)
				values.forEach((k, v) -> System.out.println(k + "=" + (k.equals("WSPassword") ? "****" : v)));
		});
		frame.getContentPane().add(new JScrollPane((JComponent) panel), BorderLayout.CENTER);
		frame.getContentPane().add(save, BorderLayout.SOUTH);
		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		frame.pack();
	}

	public JFrame getFrame() {
		return frame;
	}

	public IReleaseConfigurationPanel getPanel() {
		return panel;
	}

	/**
	 * The values the administration client stores, by parameter name; null when the panel refuses
	 * them.
	 */
	public Map<String, String> save() {
		if (!panel.validateRC())
			return null;
		Map<String, String> values = new LinkedHashMap<>();
		panel.getValues().forEach((def, v) -> values.put(def.getName(), v));
		return values;
	}

	/**
	 * java stubs.adminclient.ReleaseConfigurationHost url user password [indexField...]: shows the
	 * panel until the window is closed.
	 */
	public static void main(String[] args) throws Exception {
		List<String> fields = new ArrayList<>(List.of(args).subList(Math.min(3, args.length), args.length));
		SwingUtilities.invokeAndWait(() -> {
			try {
				ReleaseConfigurationHost host = new ReleaseConfigurationHost(args[0], args[1], args[2], fields);
				host.frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
				host.frame.setVisible(true);
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		});
	}
}

package daltetec.gui.utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;

import com.jidesoft.popup.JidePopup;

import daltetec.model.release.IInfoProvider;
import scanclient.model.index.DynaFieldEvaluator;

/**
 * A popup tree of the variables a configuration value may name ("${Name}"): the built-in
 * variables, the output variables of earlier release configurations and the index fields, and a
 * node that clears the value. Picking a leaf (double click or Enter) hands it to an INodeAction.
 */
public class DynaVarsTreeUtils {

	/** The groups the tree can show, in the order given to createPopup. */
	public enum NODE {
		COMMONVARS("Common Variables"), OUTVARS("Output Variables"), IDXFIELDS("Index Fields"), CLEAR("Clear");

		private final String label;

		NODE(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/** Takes the picked leaf and its variable name ("" for the clear node). */
	public interface INodeAction {
		void pickedNode(DefaultMutableTreeNode node, String val);
	}

	private DynaVarsTreeUtils() {
	}

	public static JidePopup createPopup(IInfoProvider infoProvider, INodeAction action, NODE[] includedNodes) {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		for (NODE n : includedNodes) {
			DefaultMutableTreeNode group = new DefaultMutableTreeNode(n);
			root.add(group);
			if (n == NODE.COMMONVARS) {
				for (DynaFieldEvaluator.VAR v : DynaFieldEvaluator.VAR.values())
					group.add(new DefaultMutableTreeNode(v.name()));
			} else if (n == NODE.OUTVARS && infoProvider != null) {
				for (String v : infoProvider.getOutVars())
					group.add(new DefaultMutableTreeNode(v));
			} else if (n == NODE.IDXFIELDS && infoProvider != null) {
				for (String v : infoProvider.getIndexFieldNames())
					group.add(new DefaultMutableTreeNode(v));
			}
		}
		JTree tree = new JTree(root);
		tree.setRootVisible(false);
		for (int row = 0; row < tree.getRowCount(); row++)
			tree.expandRow(row);

		JidePopup popup = new JidePopup();
		popup.getContentPane().setLayout(new BorderLayout());
		JScrollPane scroll = new JScrollPane(tree);
		scroll.setPreferredSize(new Dimension(250, 300));
		popup.getContentPane().add(scroll, BorderLayout.CENTER);
		popup.setDefaultFocusComponent(tree);

		Runnable pick = () -> {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
			Object picked = node == null ? null : node.getUserObject();
			if (!(picked instanceof String) && picked != NODE.CLEAR)
				return; // nothing or a group
			popup.hidePopup();
			action.pickedNode(node, picked == NODE.CLEAR ? "" : (String) picked);
		};
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2)
					pick.run();
			}
		});
		tree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
					pick.run();
			}
		});
		return popup;
	}

	/**
	 * Puts "${val}" in place of the selection of the text component; for the clear node, empties it
	 * once the user confirms deleteConfirmation.
	 */
	public static void setTextComponentTextFromNodeValue(JTextComponent textComponent, DefaultMutableTreeNode node,
			String val, String deleteConfirmation) {
		if (node.getUserObject() == NODE.CLEAR) {
			if (JOptionPane.showConfirmDialog(textComponent, deleteConfirmation, "Clear",
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				textComponent.setText("");
		} else {
			textComponent.replaceSelection("${" + val + "}");
		}
	}
}

package daltetec.model.release;

import java.util.List;

/**
 * What the host of a release configuration panel knows of the configuration being edited: the
 * variables a value may name.
 */
public interface IInfoProvider {

	/**
	 * @return the names of the index fields of the configured index class
	 */
	List<String> getIndexFieldNames();

	/**
	 * @return the output variables that the release configurations before this one set
	 */
	List<String> getOutVars();
}

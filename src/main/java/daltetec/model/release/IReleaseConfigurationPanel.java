package daltetec.model.release;

import java.util.List;
import java.util.Map;

import com.miriria.rpc.client.RpcService;

/**
 * The configuration panel of a release destination, loaded by the administration client by the
 * class name of ReleaseDestination's configuration helper. The host calls setRpcService, then
 * init with the stored parameters; before saving it calls validateRC and takes getValues.
 */
public interface IReleaseConfigurationPanel {

	/**
	 * @param parameters the destination's parameter definitions with their stored values
	 * @param isDestination true when the destination itself is edited, false for a release
	 *        configuration of an index class
	 */
	void init(List<ReleaseParam.Def> parameters, boolean isDestination, IServerValidator validator,
			IInfoProvider infoProvider);

	void setRpcService(RpcService rpcService);

	/**
	 * @return false, after telling the user, when a value is missing or wrong
	 */
	boolean validateRC();

	/**
	 * @return the values to store, by parameter definition
	 */
	Map<ReleaseParam.Def, String> getValues();

	/**
	 * Enables or disables the widgets of a parameter.
	 */
	void setEnabledComponent(String field, boolean enabled);

	/**
	 * @return true when the host lays out the panel's components itself
	 */
	boolean useComponentsAnnotations();

	/**
	 * @return a message to show before publishing, or null when there is nothing to say
	 */
	String prePublishFieldsValidate(IInfoProvider iip);
}

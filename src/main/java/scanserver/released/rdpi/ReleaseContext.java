package scanserver.released.rdpi;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.miriria.tc.model.object.INode;
import com.miriria.tc.model.object.IPage;

/**
 * What a release destination sees of the item it releases: the item, the parameters of the
 * release configuration, objects shared between the destinations of one item run, page images,
 * expressions and statistics.
 */
public interface ReleaseContext {

	INode getReleaseItem();

	String getReleaseParameter(String name);

	Map<String, String> getReleaseParameters();

	Object getSharedObject(String name);

	void setSharedObject(String name, Serializable value);

	InputStream getPageImageStream(IPage page) throws ReleaseException;

	void writePageImageToStream(IPage page, OutputStream out) throws ReleaseException;

	Object evaluateExpression(String expression);

	Object evaluateExpression(String expression, INode node);

	void addStatisticalRecord(Date startDate, Date endDate, List<String> stringItems, List<Long> integerItems);
}

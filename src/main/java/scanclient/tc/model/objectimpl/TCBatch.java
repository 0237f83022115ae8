/*
 * INode view of a model batch that adds its creation date and user, read from the wrapped batch on
 * every call.
 */
package scanclient.tc.model.objectimpl;

import java.util.Date;

import com.miriria.tc.model.object.IBatch;

import scanclient.model.Batch;

public class TCBatch extends TCNode<Batch> implements IBatch {

    TCBatch(Batch node, TCContext context) {
        super(node, context);
    }

    @Override
    public Date getCreateDate() {
        return node.getCreateDate();
    }

    @Override
    public String getCreateUser() {
        return node.getCreateUser();
    }
}

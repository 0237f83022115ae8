/*
 * INode view of a model document; all of its behaviour comes from TCNode.
 */
package scanclient.tc.model.objectimpl;

import com.miriria.tc.model.object.IDocument;

import scanclient.model.Document;

public class TCDocument extends TCNode<Document> implements IDocument {

    TCDocument(Document node, TCContext context) {
        super(node, context);
    }
}

/*
 * INode view of a model folder; TCNode supplies all behaviour.
 */
package scanclient.tc.model.objectimpl;

import com.miriria.tc.model.object.IFolder;

import scanclient.model.Folder;

public class TCFolder extends TCNode<Folder> implements IFolder {

    TCFolder(Folder node, TCContext context) {
        super(node, context);
    }
}

/*
 * INode view of a model page that exposes its file name, e-document flag, x and y resolution, and
 * image width and height, each read from the wrapped page on every call without caching.
 */
package scanclient.tc.model.objectimpl;

import com.miriria.tc.model.object.IPage;

import scanclient.model.Page;

public class TCPage extends TCNode<Page> implements IPage {

    TCPage(Page node, TCContext context) {
        super(node, context);
    }

    @Override
    public String getFileName() {
        return node.getFileName();
    }

    @Override
    public boolean isEDoc() {
        return node.isEDoc();
    }

    @Override
    public double getDpiX() {
        return node.getDpiX();
    }

    @Override
    public double getDpiY() {
        return node.getDpiY();
    }

    @Override
    public int getImageWidth() {
        return node.getImageWidth();
    }

    @Override
    public int getImageHeight() {
        return node.getImageHeight();
    }
}

/*
 * A batch node, adding its creation date and creating user.
 */
package com.miriria.tc.model.object;

import java.util.Date;

public interface IBatch extends INode {
    Date getCreateDate();

    String getCreateUser();
}

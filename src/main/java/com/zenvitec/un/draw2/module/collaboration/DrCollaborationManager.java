/*
 * Contract to pause and resume the receiver, and to send a model with a type and target.
 */
package com.zenvitec.un.draw2.module.collaboration;

import com.zenvitec.df.model.IModel;

public interface DrCollaborationManager
{
    void pauseReceiver();
    void resumeReceiver();

    void sendModel(IModel model, DrCollaborationType type, DrCollaborationTarget target);
}

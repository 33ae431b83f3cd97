/*
 * Defines the callbacks a command listener gets during a command's life, each given the command
 * and a direction: begin and end, execution, undo-model registration and sending collaboration
 * data, where the last two also pass the model or data.
 */
package com.zenvitec.un.draw2.module.command;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.module.command.direction.DrDirection;

public interface DrCommandEventListener
{
	public void handleDidBeginCommand(DrCommand command, DrDirection dr);
	public void handleWillEndCommand(DrCommand command, DrDirection dr);
	public void handleWillExecuteCommand(DrCommand command, DrDirection dr);
	public void handleDidExecuteCommand(DrCommand command, DrDirection dr);
	public void handleWillRegisterUndoModel(IModel model, DrCommand command, DrDirection dr);
	public void handleDidRegisterUndoModel(IModel model, DrCommand command, DrDirection dr);
	public void handleWillSendCollaborationData(Object data, DrCommand command, DrDirection dr);
	public void handleDidSendCollaborationData(Object data, DrCommand command, DrDirection dr);

	/**
	 * Takes one of the eight DrCommandEventType constants, one per handler above, with the same
	 * command and direction.
	 */
	public boolean ignoreCommandEventType(DrCommandEventType type, DrCommand command, DrDirection dr);
}

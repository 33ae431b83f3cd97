/*
 * Extends the image unit container with web-unit behaviour: context-menu commands for web
 * children, routing of web command ids to handlers, and creation of web models carrying a request
 * URL. The internal update command finds a web unit by id from the options and calls replaceURL.
 * The change-page command asks a single selected web unit to prepare its page.
 */
package com.zenvitec.un.web;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtUnitCommandInfo;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.pm.PmNoBrowsingMushroom;
import com.zenvitec.un.image.UnImageUnitContainerExtender;

import java.util.ArrayList;
import java.util.List;

public class UnWebUnitContainerExtender extends UnImageUnitContainerExtender 
{
	@Override
	public List<NtUnitCommandInfo> commandsForChildUnit(NtUnitController childUnit) 
	{
		final String modelType = childUnit.getModel().getModelType();
		
		List<NtUnitCommandInfo> childCommands = null;
		// Children of any other model type get null rather than an empty list.
		if(  UnWebUnit.MODELTYPE.equals(modelType) ) {
			childCommands = new ArrayList<NtUnitCommandInfo>(2);
			
            // The change-page entry is left out whenever isMushroomEnabled reports true; the
            // edit-image entry is always added, so the list holds one or two commands.
            if (PmNoBrowsingMushroom.isMushroomEnabled() == false)
            {
                NtUnitCommandInfo changePageCommand = new NtUnitCommandInfo(NtCommand.CMD_CHANGE_WEBPAGE, childUnit.loadResourceString(R.string.ContextMenu_ChangeWebPage),	null, true);
                childCommands.add(changePageCommand);
            }
            
			NtUnitCommandInfo editImageCommand = new NtUnitCommandInfo(NtCommand.CMD_EDIT_WEBIMAGE, 	childUnit.loadResourceString(R.string.ContextMenu_EditWebPage), null, true);
			childCommands.add(editImageCommand);
		}else{
			// nop ( not add child command )
		}
		
		return childCommands;
	}

	@Override
	public boolean performCommand(NtCommand cmd, CmContext cmdOptions, NtUnitController sender) 
	{
		CmLog.verbose("command = %s", cmd.name());
		
		// Returns true for the four web commands handled below and false for every other command.
		boolean ret = true;
		switch(cmd) {
		case CMD_ADD_WEB_UNIT:
			handleAddWebUnit(cmdOptions, sender);
			break;
		case CMD_CHANGE_WEBPAGE:
			handleChangeWebPage(cmdOptions,sender);
			break;
		case CMD_EDIT_WEBIMAGE:
			handleEditImage( cmdOptions, sender);
			break;
			
		case CMD_INTERNAL_UPDATE_WEB_PAGE:
			handleUpdateWebPageIntenal(cmdOptions, sender);
			break;
			
		default:
			ret = false;
			break;
		}
		
		return ret;
	}
	
	private void handleUpdateWebPageIntenal(CmContext cmdOptions,
			NtUnitController sender) {
		// Null options do nothing. A missing URL falls back to DEFAULT_URL, and the "imageSource"
		// blob may be null when passed to replaceURL. If no unit with that id is found, or it is
		// not a web unit, nothing happens.
		if ( cmdOptions != null ) {
			
			NtNoteController noteController = sender.getNoteController();
			if (noteController != null) {
				UnWebUnit webUnit = CmUtils.as(noteController.findUnitById(cmdOptions.getExtData(UnWebUnit.ContextDef.UNITID,null)), UnWebUnit.class);
				if ( webUnit != null ) {
					String urlStr = cmdOptions.getExtData(UnWebUnit.ContextDef.URL,UnWebUnit.ModelDef.DEFAULT_URL);
					final Blob img = (Blob) cmdOptions.getExtData("imageSource",null);
					webUnit.replaceURL( urlStr, img );
				}
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected IModel createImageUnitModel(IModelManager modelManager,	String newTicket, CmContext cmdOptions) 
	{
		IModel newModel = UnWebUnit.createWebModel( modelManager,newTicket );
		// The new model's URL comes from the options or falls back to DEFAULT_URL; the ticket and
		// the other defaults come from createWebModel.
		String urlStr = cmdOptions.getExtData(UnWebUnit.ContextDef.URL,UnWebUnit.ModelDef.DEFAULT_URL);
		newModel.setProperty( UnWebUnit.ModelDef.REQUEST_URL, urlStr );
		
		return newModel;
	}
	
	private void handleAddWebUnit(CmContext cmdOptions, NtUnitController sender) 
	{
		// Delegates entirely to the inherited addImageUnit.
		addImageUnit(cmdOptions, sender);
	}
	
    private void handleChangeWebPage( CmContext cmdOptions, NtUnitController sender ) 
	{
		List<NtUnitController> list = sender.getSelectedUnitControllers();
		// Acts only when exactly one unit is selected and that unit is a web unit; in every other
		// case nothing happens.
		if( list.size() == 1 ) {
			UnWebUnit unit = CmUtils.as( list.get(0), UnWebUnit.class );
			if( unit != null ) {
				unit.updateWebPage();
			}
		}
	}
}

/*
 * Handles two note commands for text units and adds a context-menu entry for text children. The
 * add command builds a new model from the note's text-unit settings and gives it a fallback size.
 * It marks the context for a left-top, focused, unselected placement and then adds the unit. The
 * style command is forwarded to the single selected text unit. commandsForChildUnit offers the
 * style command only for "$text" models and returns null for any other model.
 */
package com.zenvitec.un.text;

import android.content.res.Resources;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtUnitContainerExtender;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtUnitCommandInfo;
import com.zenvitec.nt.NtUnitController;

import java.util.ArrayList;
import java.util.List;

public class UnTextUnitContainerExtender implements INtUnitContainerExtender {

	@Override
	public boolean performCommand(NtCommand command,
			CmContext context, NtUnitController container) {
		boolean proceeded = true;
		switch (command) {
		
		case CMD_ADD_TEXT_UNIT:
		{
			IModelManager modelManager = container.getModelManager();
			NtNoteController note = container.getNoteController();
			IModel newModel = UnTextUnit.createNewTextModel(modelManager, note.getTextUnitSettings());
			
			// 初期サイズを設定する
            int pageWidth = (int)container.getNoteController().getCurrentPage().getPaperWidth() / 4 - 8;
            int pageHeight = (int)container.getNoteController().getCurrentPage().getPaperHeight() / 4 - 8;            
        	// Width or height already present on the new model are kept; the page-based size is
        	// only a fallback.
        	if(!newModel.hasProperty("width")){
        		newModel.setProperty("width", pageWidth);
        	}
        	if(!newModel.hasProperty("height")){
        		newModel.setProperty("height", pageHeight);
        	}
            
			// A null context from the caller is replaced so the placement hints below can still be
			// attached.
			if(context == null) {
				context = new CmContext();
			}
			context.setExtData("tapPos", NtUnitController.AddUnitPosition.LEFTTOP);
    		context.setExtData("toFocus", true);
    		context.setExtData("toSelect", false);
    		
			container.addUnit(newModel, context);
		}
		break;

		case CMD_TEXTUNIT_STYLE:
		{
			List<NtUnitController> selectedUnits = container.getSelectedUnitControllers();
			// With zero or several units selected, or a non-text unit, nothing is run, but
			// proceeded stays true and the command is still reported as handled.
			if(1 == selectedUnits.size()) {
				NtUnitController unit = selectedUnits.get(0);
				if(unit instanceof UnTextUnit) {
					((UnTextUnit)unit).commandTextUnitStyle();
					proceeded = true;
				}
			}
		}
		break;
		
		// Returning false lets the caller treat any other command as not handled by this extender.
		default:
			proceeded = false;
			break;
		}
		return proceeded;
	}

	@Override
	public List<NtUnitCommandInfo> commandsForChildUnit(NtUnitController childUnit) {
		// Stays null, not an empty list, for any model type other than "$text".
		ArrayList<NtUnitCommandInfo> commands = null;
		
		if("$text".equals(childUnit.getModel().getModelType())){
			Resources res = CmUtils.getApplicationContext().getResources();
			final NtUnitCommandInfo unitStyle = new NtUnitCommandInfo(
				NtCommand.CMD_TEXTUNIT_STYLE,
				res.getString(R.string.ContextMenu_TextUnitStyle),
				null,true
				);
			// Double-brace initialisation builds an anonymous ArrayList subclass holding just the
			// style entry.
			commands = new ArrayList<NtUnitCommandInfo>(){{
				add(unitStyle);
			}}; 
		}
		return commands;
	}

}

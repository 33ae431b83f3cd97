/*
 * Handles the container commands that add a dummy unit, add a text unit, or add a new page holding
 * an image. For the unit commands, it builds the unit model, puts placement and focus hints
 * ("tapPos", "toFocus") into the command context, and hands the model to the container's addUnit.
 * The page command instead builds a page from the document template, finds the dummy container
 * model inside it with find_dummy_unit_model, attaches the image there, and inserts the page into
 * the note. No child-unit commands are offered.
 */
package com.zenvitec.un.dummy;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.nt.INtUnitContainerExtender;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocumentTemplate;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtUnitCommandInfo;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.un.image.UnImageUnit;
import com.zenvitec.un.text.IUnTextSettings;
import com.zenvitec.un.text.UnTextUnit;

import java.util.ArrayList;
import java.util.List;

public class UnDummyUnitContainerExtender implements INtUnitContainerExtender
{
	// p2d(auto-layout)
	static int _position = 0;

	@Override
	public List<NtUnitCommandInfo> commandsForChildUnit(NtUnitController childUnit) {
		return null;
	}

	@Override
	public boolean performCommand(NtCommand command, CmContext contctx, NtUnitController container) {
		// Returns true for the three handled commands and false for any other command, which is
		// left untouched.
		boolean ret = true;

		switch (command) {
		case CMD_ADD_DUMMY_UNIT:
			handleAddDummyUnit(contctx, container);
			break;
		case CMD_ADD_TEXT_UNIT:
			handleAddTextUnit(contctx, container);
			break;
		case CMD_ADD_PAGE_AND_IMAGE:
			handleAddPageAndImage(contctx, container);
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}

	void handleAddDummyUnit(CmContext contctx, NtUnitController container) {
		// - setup model
		IModelManager modelManager = container.getModelManager();
		// The dummy model is sized 120 by 80; under a 600 by 800 dummy container, centered
		// placement puts its origin at (240, 360).
		IModel unitModel = UnDummyUnit.createNewDummyUnitModel(modelManager);

		// - setup unit property
		unitModel.setProperty("width", 120.0);
		unitModel.setProperty("height", 80.0);

		// set command context
		if(contctx == null){
			contctx = new CmContext();
		}
		contctx.setExtData("tapPos", NtUnitController.AddUnitPosition.CENTERCENTER);
		Boolean focus = true;
		contctx.setExtData("toFocus", focus);
		// call unitcontroller's addUnit

		container.addUnit(unitModel, contctx);
	}

	/**
	 * Needs a context carrying a Blob under "image"; otherwise it logs and returns before
	 * registering anything. The blob is registered as an attachment, and the returned ticket
	 * string links the new 200 by 200 image model to it.
	 */
	void handleAddImageUnit(CmContext contctx, NtUnitController container) {
		// 前提条件
		if(contctx == null){
			CmLog.debug("No context, No image.");
			return;
		}

		Blob data = contctx.getExtData("image",null);
		if(data == null){
			CmLog.debug("No image data.");
			return;
		}

		// attachmentsの登録
		AttachmentsManager attachMan = container.getDocument().getAttachmentManager();
		String imageTicket = attachMan.registerAttachment(data, data.getMimeType(), null);

		// model作成
		IModelManager modelManager = container.getModelManager();
		IModel unitModel = UnImageUnit.createImageModel(modelManager, imageTicket);

		// - setup unit property
		unitModel.setProperty("width", 200.0);
		unitModel.setProperty("height", 200.0);

		// Successive images get successive position values from the static counter, and they are
		// added without taking focus.
		contctx.setExtData("tapPos", NtUnitController.AddUnitPosition.valueOf(_position));
		++_position; // p2d(auto-layout)
		boolean focus = false;
		contctx.setExtData("toFocus", focus);
		// call unitcontroller's addUnit
		container.addUnit(unitModel, contctx);
	}

	void handleAddTextUnit(CmContext contctx, NtUnitController container)
	{
		// - setup model
		IModelManager modelManager = container.getModelManager();
		
		// fixed default text settings
		IUnTextSettings settings = new IUnTextSettings(){
			@Override
			public float getTextUnitLineHeight() { return 1f; }
			@Override
			public String getTextUnitFontFamily() { return ""; }
			@Override
			public float getTextUnitFontSize() { return 12f; }
			@Override
			public String getTextUnitRuledLineStyle() { return "line20"; }
			@Override
			public String getTextUnitBorderStyle() { return "none"; }
			@Override
			public String getTextUnitBackgroundColor() { return "#ffffff"; }
			@Override
			public float getTextUnitBackgroundColorAlpha() { return 0f; }
			@Override
			public String getTextUnitFontColor() { return "#000000"; }

			@Override
			public void setTextUnitLineHeight(float value) {}
			@Override
			public void setTextUnitFontFamily(String value) {}
			@Override
			public void setTextUnitFontSize(float value) {}
			@Override
			public void setTextUnitRuledLineStyle(String value) {}
			@Override
			public void setTextUnitBorderStyle(String value) {}
			@Override
			public void setTextUnitBackgroundColor(String value) {}
			@Override
			public void setTextUnitBackgroundColorAlpha(float value) {}
			@Override
			public void setTextUnitFontColor(String value) {}
		};
		
		IModel unitModel = UnTextUnit.createNewTextModel(modelManager, settings);
		
		// set command context
		if(contctx == null){
			contctx = new CmContext();
		}
		contctx.setExtData("tapPos", NtUnitController.AddUnitPosition.CENTERCENTER);
		Boolean focus = true;
		contctx.setExtData("toFocus", focus);
		// call unitcontroller's addUnit
		container.addUnit(unitModel, contctx);
	}

	/**
	 * Depth-first, pre-order search: returns the model itself if its type is "$dummy", otherwise
	 * the first match among its descendants in child order, or null when the subtree has none.
	 * Recursion depth equals the depth of the tree.
	 */
	IModel find_dummy_unit_model(IModel model){

		if(model.getModelType().equals(UnDummyUnit.MODELTYPE)){
			return model;
		} else {
			IModel m = model.getFirstChild();

			while(m != null){
				IModel r = find_dummy_unit_model(m);
				if(r != null){
					return r;
				}
				m = m.getNextSibling();
			}
		}
		return null;
	}

	/**
	 * Requires a context with an "image" Blob, with the same early returns as handleAddImageUnit.
	 */
	void handleAddPageAndImage(CmContext contctx, NtUnitController container)
	{
		// 前提条件
		if(contctx == null){
			CmLog.debug("No context, No image.");
			return;
		}

		Blob data = contctx.getExtData("image",null);
		if(data == null){
			CmLog.debug("No image data.");
			return;
		}

		try {
			// 新しいpageを生成
			NtNoteController note = container.getNoteController();
			IModelManager modelManager = container.getModelManager();
			IModel modelPage = NtDocumentTemplate.newPage(note.getModelManager());
			IModel dmyModel = null;

			// pageの中に dummyモデルがあるはず
			dmyModel = find_dummy_unit_model(modelPage);

			// If the template page has no dummy model, no attachment is registered, no page is
			// inserted, and the call returns without logging.
			if(dmyModel != null) {
				// attachmentsの登録
				AttachmentsManager attachMan = container.getDocument().getAttachmentManager();
				String imageTicket = attachMan.registerAttachment(data, data.getMimeType(), null);

				// model作成
				IModel imageModel = UnImageUnit.createImageModel(modelManager, imageTicket);

				// - setup unit property
				imageModel.setProperty("width", 200.0);
				imageModel.setProperty("height", 200.0);

				// set command context
				contctx.setExtData("tapPos", NtUnitController.AddUnitPosition.CENTERCENTER);
				boolean focus = false;
				contctx.setExtData("toFocus", focus);

				// The image becomes a child of the page's dummy model before the page is inserted,
				// so it arrives with the page rather than through addUnit.
				dmyModel.add(imageModel);

				List<IModel> models = new ArrayList<IModel>();
				models.add(modelPage);
				// Inserts the single new page at the current page index.
				note.addPagesCore(models, note.getCurrentPageIndex(),null);
			}
		} catch(Exception e) {
			// Any exception while building or inserting the page is logged and swallowed, so
			// performCommand still returns true for this command.
			CmLog.error(e);
		}
	}

}

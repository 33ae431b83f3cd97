/*
 * Moves model trees between a document and a file for pasting. Export builds a root through the
 * caller's creator and copies the given models under the models property. It brings along the
 * attachments those models reference and rewrites their tickets. Import parses the file through
 * ImportProcImpl, which pre-checks the root and rejects incompatible models. It then copies the
 * models and all file attachments into the target document's manager, rewrites tickets and runs
 * renewIdentifiers over the copies.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmException;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.controller.IModelVisitor;
import com.zenvitec.df.controller.ModelCompatibility;
import com.zenvitec.df.controller.ModelCompatibilityResultWrapper;
import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerImportContext;
import com.zenvitec.df.model.ModelUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NtPasteDataUtil
{
	/**
	 * Property keys shared by export and import: the root holds the copied models under one and
	 * its attachment store under the other.
	 */
	public class ModelProp
	{
		public static final String PDUTIL_OWNER_MODELS = "models";
		public static final String ATTACHMENTS_OWNER_ATTACHMENTS="attachments";
	}

    /**
     * Receives the incoming root model before anything is imported, or null when the file yielded
     * no model manager.
     */
    public static interface IPreChecker
    {
        public void preCheck(IModel model);
    }

    /**
     * Supplies the export's root model, created in the output manager and then made that manager's
     * root.
     */
    public static interface IRootModelCreator
    {
        public IModel create(IModelManager manager);
    }

    /**
     * Only the listed models and the attachment tickets they reference are written, while import
     * brings in every attachment in the file; an empty list writes just the new root.
     */
    public static File exportModelsAsFile(final List<IModel> models, final NtDocument fromDocument, final IRootModelCreator rootModelCreator)
    {
        return ModelUtils.exportModelsToFile(
                new ModelUtils.IModelExportProc() {
                    @Override
                    public void doExport(IModelManager outModelManager) {

                        IModel outRoot = rootModelCreator.create(outModelManager);
                        outModelManager.replaceRootModel(outRoot);

                        if (models.size() > 0) {
                        	// The first model's manager serves as the source for the whole list,
                        	// and the ?editstatus property is left out of the copies.
                        	ModelManagerImportContext importContext = new ModelManagerImportContext(models.get(0).getModelManager(), outModelManager);
    						importContext.setIgnorePropNames(new ArrayList<String>());
    						importContext.getIgnorePropNames().add("?editstatus");

                            // The copies are recorded in the models property, which import reads
                            // back, and are also added as children of the root.
                            List<IModel> outModels = outModelManager.importModels(models, true, importContext);
                            outRoot.setProperty("models", outModels);
                            outRoot.add(outModels);
                            
                            {
                                ModelTraverser  attachTraverser = NtFactoryMaps.createAttachmentsModelTraverser();
                                IModelVisitor attachVisitor = NtFactoryMaps.createAttachmentsModelVisitor();



                                // The returned table is passed to replaceTicket to rewrite the
                                // attachment tickets inside each copied model.
                                Map<String, String>skipTable = importAttachments( outRoot, models, importContext, attachTraverser, attachVisitor);

                                for(IModel m: outModels) {
                                    AttachmentsManager.replaceTicket(m, attachTraverser, attachVisitor, skipTable);
                                }
                            }
                        }
                    }
                },
                null);

    }


    /**
     * The result stays null unless doImport reaches the model copy, for example when the file's
     * root has no models.
     */
    public static List<IModel> importModelsFromFile(File srcFile, NtDocument toDocument, IPreChecker preCheckProc)
    {
        ImportProcImpl proc = new ImportProcImpl(toDocument, preCheckProc);
        ModelUtils.importModelsFromFile(proc, srcFile);
        return proc.getResult();
    }


    /**
     * Returns an empty map when there are no source models or the first model's root has no
     * attachments model. Otherwise it collects the deduplicated tickets used across all source
     * models, creating a default traverser and visitor when null is given. It then imports only
     * those tickets into an AttachmentsManager on destOwnerModel.
     */
    public static Map<String, String> importAttachments( IModel destOwnerModel, List<IModel>srcModels, ModelManagerImportContext importContext, ModelTraverser attachTraverser, IModelVisitor attachVisitor)
    {
        Map<String, String> retval;

        if(srcModels.size() == 0) {

            retval = new HashMap<String, String>();
        } else {


            IModel inAttachments =
                    srcModels.get(0).getModelManager().getRootModel()
                        .getPropertyAsModel(ModelProp.ATTACHMENTS_OWNER_ATTACHMENTS);
                    

            if (inAttachments == null) {
                retval = new HashMap<String, String>();
            } else {
                AttachmentsManager outAttachMan = new AttachmentsManager(destOwnerModel);
                if (attachTraverser== null) attachTraverser = NtFactoryMaps.createAttachmentsModelTraverser();
                if (attachVisitor== null) attachVisitor = NtFactoryMaps.createAttachmentsModelVisitor();
                HashSet<String> tickets = new HashSet<String>();
                Iterator<IModel> it = srcModels.iterator();
                while (it.hasNext()) {
                    AttachmentsManager.collectTicket(it.next(), attachTraverser, attachVisitor, tickets);
                }
                retval = outAttachMan.importAttachments(tickets, inAttachments, importContext);
            }
        }
        return retval;
    }


	/**
	 * One context is shared by every traversal, so the identifiers from all models accumulate in
	 * the single table that is returned; doImport passes null for backingMap.
	 */
	public static Map<String, String> renewIdentifiers(List<IModel> models
                                                     , ModelTraverser traverser
                                                     , IModelVisitor visitor
                                                     , Map<String, String> backingMap)
	{
		NtIdentifiersModelVisitContext context = new NtIdentifiersModelVisitContext(visitor, backingMap);
		for(IModel candidate : models) {
			traverser.traverse(candidate, context);
		}
		return context.getIdTable();
	}
 
	/**
	 * Import callback whose result is read once ModelUtils.importModelsFromFile returns; it
	 * captures the target document's manager at construction.
	 */
	private static class ImportProcImpl implements ModelUtils.IModelImportProc
	{
	    private NtDocument toDocument;
	    private IModelManager toModelManager;
	    private IPreChecker preCheckProc;
	    private List<IModel> result;
	    
	    public ImportProcImpl(NtDocument toDocument, IPreChecker preChecker) {
	        this.toDocument = toDocument;
	        toModelManager = toDocument.getModelManager();
	        preCheckProc = preChecker;
	        result = null;
	    }
	    
	    public List<IModel> getResult() {
	        return result;
	    }
	    
		@Override
		public void doImport(IModelManager inModelManager) {
			// A null manager still triggers the pre-check, with null, and nothing is imported.
			if (inModelManager == null) {
				preCheckProc.preCheck(null);
			} else {
			    IModel inRootModel = inModelManager.getRootModel();
			    preCheckProc.preCheck(inRootModel);
                
				// An absent or empty models list imports nothing and leaves result null.
				List<IModel> inModels = inRootModel.getPropertyAsList(NtPasteDataUtil.ModelProp.PDUTIL_OWNER_MODELS);
				if (inModels == null || inModels.size() <= 0) {
				} else {
                    ModelCompatibility compat = NtFactoryMaps.createModelCompatibility();
					ModelTraverser compatTraverser = NtFactoryMaps.createModelCompatibilityTraverser();
                    ModelCompatibilityResultWrapper rw
                            = compat.checkCompatibility(
                                    inModels
                                    , compatTraverser);
                    // NeedConvert and CantRead abort with a CmException before any model is
                    // copied; any other result goes ahead.
                    if (rw.result == ModelCompatibility.Result.NeedConvert) {
                        throw new CmException("AP0025", "converting version was failed.");
                    } else if (rw.result == ModelCompatibility.Result.CantRead) {
                        throw new CmException("AP0026", "MMJDfModelCompatibility checkCompatibility:traverser: returns CANTREAD."
                                   , NtErrorCode.ERROR_MODEL_COMPATIBILITY.intValue());
                    }

                    ModelManagerImportContext importContext = new ModelManagerImportContext(inModelManager, toModelManager);
                    result = toModelManager.importModels(inModels, true, importContext);
					
                    ModelTraverser attachTraverser = NtFactoryMaps.createAttachmentsModelTraverser();
                    IModelVisitor attachVisitor = NtFactoryMaps.createAttachmentsModelVisitor();
					
                    Map<String, String> replaceTable = null;
					IModel inAttachmentsModel = inRootModel.getPropertyAsModel(ModelProp.ATTACHMENTS_OWNER_ATTACHMENTS);

					
					
                    AttachmentsManager outAttachMan = null;
                    // Every ticket in the source store is imported, not only those the models use;
                    // with no attachments model or no tickets the table stays null and the copies
                    // keep their tickets.
                    if (inAttachmentsModel != null) {
                        AttachmentsManager inAttachMan = new AttachmentsManager(inRootModel);
                        List<String> allTickets = inAttachMan.getAllTickets();
                        if (allTickets.size() > 0) {
                            outAttachMan = new AttachmentsManager(toModelManager.getRootModel());
                            replaceTable = outAttachMan.importAttachments(new HashSet(allTickets), inAttachmentsModel, importContext);
    					}
                    }
					
					if(replaceTable != null) {
						AttachmentsManager.replaceTicket(result, attachTraverser, attachVisitor, replaceTable);
					}
					
					{
                        ModelTraverser idTraverser = NtFactoryMaps.createIdentifierModelTraverser();
                        IModelVisitor idVisitor = NtFactoryMaps.createIdentifierModelVisitor();

						
						// Runs on the copied models after ticket replacement, with no backing map;
						// the returned table is not kept.
						renewIdentifiers(result, idTraverser, idVisitor, null);
					}
					
				}
				
			}
		}

	}
}

/*
 * Builds and caches the registries that tie model type keys such as "$page", "$draw" or "$pdf" to
 * the controllers, settings objects, compatibility handlers, tree visitors, undo performers and
 * zipped XML subconverters of a note document. Most create methods fill a private static field on
 * their first call and return that same object afterwards, so the registrations run once and every
 * caller shares the result. The register methods, by contrast, act on outside registries in
 * NtUnitController, ModelFactory or a document's model manager each time they are called. A model
 * type string appears in several maps at once, so adding a new unit kind means adding its key to
 * the controller factory, the compatibility map and, where it holds attachments or IDs, the
 * matching visitor. The converter table then supplies subconverters for a document kind, and the
 * MIME helpers pick an edit engine from a root model's type.
 */
package com.zenvitec.nt;

import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.ct.CtUndoPerformer;
import com.zenvitec.cv.CvConvertType;
import com.zenvitec.cv.CvModelConverter;
import com.zenvitec.cv.xml.CvZippedXMLKind;
import com.zenvitec.cv.xml.CvZippedXmlConverterTable;
import com.zenvitec.cv.xml.attachments.CvAttachmentsIncomingSubconverter;
import com.zenvitec.cv.xml.attachments.CvAttachmentsOutgoingSubconverter;
import com.zenvitec.cv.xml.bgimage.CvBGImageIncomingSubconverter;
import com.zenvitec.cv.xml.bgimage.CvBGImageOutgoingSubconverter;
import com.zenvitec.cv.xml.collabosettings.CvCollaboSettingsIncomingSubconverter;
import com.zenvitec.cv.xml.collabosettings.CvCollaboSettingsOutgoingSubconverter;
import com.zenvitec.cv.xml.docmanifest.CvCollaboManifestIncomingSubconverter;
import com.zenvitec.cv.xml.docmanifest.CvCollaboManifestOutgoingSubconverter;
import com.zenvitec.cv.xml.docmanifest.CvDocManifestIncomingSubconverter;
import com.zenvitec.cv.xml.docmanifest.CvDocManifestOutgoingSubconverter;
import com.zenvitec.cv.xml.docsettings.CvDocSettingsIncomingSubconverter;
import com.zenvitec.cv.xml.docsettings.CvDocSettingsOutgoingSubconverter;
import com.zenvitec.cv.xml.draw.CvDrawIncomingSubconverter;
import com.zenvitec.cv.xml.draw.CvDrawOutgoingSubconverter;
import com.zenvitec.cv.xml.drawelements.CvDrawElementIncomingSubconverter;
import com.zenvitec.cv.xml.drawelements.CvDrawElementOutgoingSubconverter;
import com.zenvitec.cv.xml.drawelementsold.CvDrawElementOld2IncomingSubconverter;
import com.zenvitec.cv.xml.drawelementsold.CvDrawElementOldIncomingSubconverter;
import com.zenvitec.cv.xml.form.CvFormIncomingSubconverter;
import com.zenvitec.cv.xml.form.CvFormOutgoingSubconverter;
import com.zenvitec.cv.xml.freenotesheet.CvCollaboNoteIncomingSubconverter;
import com.zenvitec.cv.xml.freenotesheet.CvCollaboNoteOutgoingSubconverter;
import com.zenvitec.cv.xml.freenotesheet.CvFreeNoteIncomingSubconverter;
import com.zenvitec.cv.xml.freenotesheet.CvFreeNoteOutgoingSubconverter;
import com.zenvitec.cv.xml.image.CvImageIncomingSubconverter;
import com.zenvitec.cv.xml.image.CvImageOutgoingSubconverter;
import com.zenvitec.cv.xml.partmanifest.CvPartManifestIncomingSubconverter;
import com.zenvitec.cv.xml.partmanifest.CvPartManifestOutgoingSubconverter;
import com.zenvitec.cv.xml.pdf.CvPdfIncomingSubconverter;
import com.zenvitec.cv.xml.pdf.CvPdfOutgoingSubconverter;
import com.zenvitec.cv.xml.sqldb.CvSqlDbIncomingSubconverter;
import com.zenvitec.cv.xml.sqldb.CvSqlDbOutgoingSubconverter;
import com.zenvitec.cv.xml.text.CvTextIncomingSubconverter;
import com.zenvitec.cv.xml.text.CvTextOutgoingSubconverter;
import com.zenvitec.cv.xml.voice.CvRecordingsIncomingSubconverter;
import com.zenvitec.cv.xml.voice.CvRecordingsOutgoingSubconverter;
import com.zenvitec.cv.xml.web.CvWebIncomingSubconverter;
import com.zenvitec.cv.xml.web.CvWebOutgoingSubconverter;
import com.zenvitec.df.controller.AttachmentsModelVisitContext;
import com.zenvitec.df.controller.AttachmentsTraverseRouter;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.ControllerFactory;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.IModelVisitor;
import com.zenvitec.df.controller.ISettings;
import com.zenvitec.df.controller.ModelCompatibility;
import com.zenvitec.df.controller.ModelCompatibilityFormRevisionChecker;
import com.zenvitec.df.controller.ModelCompatibilityRangeChecker;
import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.controller.ModelVisitContext;
import com.zenvitec.df.controller.SettingsFactory;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.controller.SettingsTraverseRouter;
import com.zenvitec.df.model.CompoundUndo;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelFactory;
import com.zenvitec.media.voice.controller.VcRecordingsTraverseRouter;
import com.zenvitec.ns.NsCollaboSettings;
import com.zenvitec.nt.doceditor.editorengine.NtDocumentEditEngine;
import com.zenvitec.nt.doceditor.editorengine.NtDocumentEditEngineForCollabo;
import com.zenvitec.nt.doceditor.editorengine.NtDocumentEditEngineForFreenote;
import com.zenvitec.nt.doceditor.editorengine.NtDocumentEditEngineForUnknown;
import com.zenvitec.sqldb.SqlModelCreator;
import com.zenvitec.un.bgimage.UnBGImageUnit;
import com.zenvitec.un.draw2.unit.DrUnUnitController;
import com.zenvitec.un.draw2.unit.converter.DrUnModelCompatibilityHandler;
import com.zenvitec.un.draw2.unit.converter.DrUnModelTraverseRouter;
import com.zenvitec.un.form.UnBGFormUnit;
import com.zenvitec.un.form.UnFormBase;
import com.zenvitec.un.form.UnFormPartsUnit;
import com.zenvitec.un.form.UnLabeledlistUnit;
import com.zenvitec.un.form.UnRuledlineUnit;
import com.zenvitec.un.form.UnScheduleUnit;
import com.zenvitec.un.form.UnSquaredUnit;
import com.zenvitec.un.form.UnTableUnit;
import com.zenvitec.un.image.UnImageUnit;
import com.zenvitec.un.image.UnImageUnitContainerExtender;
import com.zenvitec.un.pdf.UnPDFUnit;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.UnTextUnitContainerExtender;
import com.zenvitec.un.text.model.TextModelCreator;
import com.zenvitec.un.web.BookmarkSettings;
import com.zenvitec.un.web.UnWebUnit;
import com.zenvitec.un.web.UnWebUnitContainerExtender;

public class NtFactoryMaps {
    /**
     * Filled lazily by createControllerFactory; while it is null no controller creator has been
     * installed yet.
     */
    private static ControllerFactory _controllerFactory = null;
    /**
     * Traverser for compatibility passes; its routers are installed only inside
     * createModelCompatibilityTraverser.
     */
    private static ModelTraverser _modelCompatibilityTraverser = null;
    /**
     * Holds the per-key compatibility handlers; it has no explicit initializer, but a static
     * reference field still starts as null, so the lazy check in createModelCompatibility works
     * like its neighbours.
     */
    private static ModelCompatibility _modelCompatibility;
    /**
     * Factory for settings kept with a document, built by createDocumentSettingsFactory; its keys
     * do not overlap those of the system factory below.
     */
    private static SettingsFactory _settingsFactory = null;
    /**
     * Factory for settings held apart from any document (pens, eraser, ink, text, bookmarks, user
     * info), built by createSystemSettingsFactory.
     */
    private static SettingsFactory _systemSettingsFactory = null;
    /**
     * Shared attachment visitor; the anonymous class keeps no fields of its own, so one instance
     * can serve every traversal, working only through the model and context handed to visit.
     */
    static private IModelVisitor _visitor = null;
    /**
     * Cached traverser for ID assignment, used together with _id_visitor below.
     */
    static private ModelTraverser _id_traverser = null;
    /**
     * Cached visitor that hands each page, layer or unit model to the right ID method.
     */
    static private IModelVisitor _id_visitor = null;

    // モデルに対して生成できるControllerを登録
    public static ControllerFactory createControllerFactory() {
        // The null check turns the factory into a lazily built singleton: the first call installs
        // every creator and later calls skip the block, so a new creator must be installed inside
        // this block or it will never reach the shared factory.
        if(_controllerFactory == null) {
            _controllerFactory = new ControllerFactory();
            // ----------------------------------------
            // NtNoteController
            // ----------------------------------------
            _controllerFactory.install("$freenote", new ControllerFactory.IControllerCreator() {
                // Each anonymous creator forwards context, model and key unchanged to one
                // controller constructor and returns a new controller on every call; nothing is
                // cached per model, and the string given to install is what selects the class.
                public DfController create(ControllerContext context, IModel model, String key) {
                    return new NtNoteController(context, model, key);
                }
            });
            // Collabo documents reuse NtNoteController, so "$freenote" and the key in
            // NtNoteController.MODELTYPE_COLLABO produce the same controller class and differ only
            // in their registration key.
            _controllerFactory.install(NtNoteController.MODELTYPE_COLLABO, new ControllerFactory.IControllerCreator() {
                public DfController create(ControllerContext context, IModel model, String key) {
                    return new NtNoteController(context, model, key);
                }
            });
            
            // ----------------------------------------
            // NtPageController
            // ----------------------------------------
            _controllerFactory.install("$page", new ControllerFactory.IControllerCreator() {
                // "$page" also appears in createModelCompatibility with its own (1, 2) checker and
                // in the identifier visitor through NtPageController.visitModelForPageID.
                public DfController create(ControllerContext context, IModel model, String key) {
                    return new NtPageController(context, model, key);
                }
            });
            
            // ----------------------------------------
            // NtLayerController
            // ----------------------------------------
            _controllerFactory.install("$layer", new ControllerFactory.IControllerCreator() {
                // "$layer" shares ver1Checker for compatibility and gets its ID from
                // NtLayerController.visitModelForLayerID.
                public DfController create(ControllerContext context, IModel model, String key) {
                    return new NtLayerController(context, model, key);
                }
            });
            
            // ----------------------------------------
            // UnBGImageUnit 
            // ----------------------------------------
            _controllerFactory.install("$bgimage", new ControllerFactory.IControllerCreator() {
                // UnBGImageUnit also supplies this type's attachment hook and an undo performer
                // registered in registerUndoPerformers, while its ID comes from NtUnitController.
                public DfController create(ControllerContext context, IModel model, String key) {
                    return new UnBGImageUnit(context, model, key);
                }
            });
            
            // ----------------------------------------
            // UnImageUnit
            // ----------------------------------------
            _controllerFactory.install("$image", new ControllerFactory.IControllerCreator() {
                // UnImageUnit is likewise used for attachments, undo and a container extender; its
                // IDs come from NtUnitController.
                public DfController create(ControllerContext context, IModel model, String key) {
                    return new UnImageUnit(context, model, key);
                }
            });
            
            // ----------------------------------------
            // UnWebUnit
            // ----------------------------------------
            _controllerFactory.install("$web", new ControllerFactory.IControllerCreator() {
                // UnWebUnit is the one unit class here that supplies its own ID method as well as
                // attachment, undo and extender hooks.
                public DfController create(ControllerContext context, IModel model, String key) {
                    return new UnWebUnit(context, model, key);
                }
            });
            
            // ----------------------------------------
            // UnTextUnit
            // ----------------------------------------
            _controllerFactory.install("$text", new ControllerFactory.IControllerCreator() {
                // UnTextUnit has no attachment hook in createAttachmentsModelVisitor; its
                // compatibility checker is built with (2, 3), unlike any other key.
                public DfController create(ControllerContext context, IModel model, String key) {
                    return new UnTextUnit(context, model, key);
                }
            });
            
            // ----------------------------------------
            // DrUnUnitController
            // ----------------------------------------
            _controllerFactory.install("$draw", new ControllerFactory.IControllerCreator() {
                // DrUnUnitController handles "$draw", while the draw unit's traversal router,
                // DrUnModelTraverseRouter, is installed under the separate key "E" in the
                // traversers below.
                public DfController create(ControllerContext context, IModel model, String key) {
                    return new DrUnUnitController(context, model, key);
                }
            });
            
            // ----------------------------------------
            // UnBGFormUnit
            // ----------------------------------------
            _controllerFactory.install("$bgform", new ControllerFactory.IControllerCreator() {
                // "$bgform" is the one form-style key missing from the attachment visitor's form
                // list, and it alone uses ModelCompatibilityFormRevisionChecker.
                public DfController create(ControllerContext context, IModel model, String key) {
                    return new UnBGFormUnit(context, model, key);
                }
            });

            // ----------------------------------------
            // UnRuledlineUnit 罫線
            // ----------------------------------------
            _controllerFactory.install("$ruledline", new ControllerFactory.IControllerCreator() {
                // The six form-style units from here down to "$formparts" share UnFormBase for
                // attachment collection and ver1Checker for compatibility, and none of them has an
                // entry in the identifier visitor or in registerUndoPerformers.
                public DfController create(ControllerContext context, IModel model, String key) {
                    return new UnRuledlineUnit(context, model, key);
                }
            });

            // ----------------------------------------
            // UnSquaredUnit 方眼
            // ----------------------------------------
            _controllerFactory.install("$squared", new ControllerFactory.IControllerCreator() {
                public DfController create(ControllerContext context, IModel model, String key) {
                    return new UnSquaredUnit(context, model, key);
                }
            });
            
            // ----------------------------------------
            // UnTableUnit 表
            // ----------------------------------------
            _controllerFactory.install("$table", new ControllerFactory.IControllerCreator() {
                public DfController create(ControllerContext context, IModel model, String key) {
                    return new UnTableUnit(context, model, key);
                }
            });
            
            // ----------------------------------------
            // UnLabeledlistUnit リスト
            // ----------------------------------------
            _controllerFactory.install("$labeledlist", new ControllerFactory.IControllerCreator() {
                public DfController create(ControllerContext context, IModel model, String key) {
                    return new UnLabeledlistUnit(context, model, key);
                }
            });
            
            // ----------------------------------------
            // UnScheduleUnit スケジュール
            // ----------------------------------------
            _controllerFactory.install("$schedule", new ControllerFactory.IControllerCreator() {
                public DfController create(ControllerContext context, IModel model, String key) {
                    return new UnScheduleUnit(context, model, key);
                }
            });
            
            // ----------------------------------------
            // UnFormPartsUnit フォーム部品
            // ----------------------------------------
            _controllerFactory.install("$formparts", new ControllerFactory.IControllerCreator() {
                public DfController create(ControllerContext context, IModel model, String key) {
                    return new UnFormPartsUnit(context, model, key);
                }
            });
            
            // ----------------------------------------
            // UnPDFUnit PDF
            // ----------------------------------------
            _controllerFactory.install("$pdf", new ControllerFactory.IControllerCreator() {
                // "$pdf" controllers get attachments, IDs and undo support through the hooks
                // further down, and compatibility through ver1Checker.
                public DfController create(ControllerContext context, IModel model, String key) {
                    return new UnPDFUnit(context, model, key);
                }
            });
        }
        
        // After the first call this returns the identical instance, so callers share one set of
        // creators.
        return _controllerFactory;
    }
    
    // モデルを巡回プロシージャーを登録 (model compatibility用）
    public static ModelTraverser createModelCompatibilityTraverser() {
        // Same lazy pattern: routers are installed only when the traverser is first created, and
        // later calls return it unchanged.
        if(_modelCompatibilityTraverser == null) {
            _modelCompatibilityTraverser = new ModelTraverser(null);
            
            // Each router is installed under the key of the node kind it handles: "attachments",
            // "settings", "$freenote", "E" and "recordings".
            _modelCompatibilityTraverser.installTraverseRouter(new AttachmentsTraverseRouter(), "attachments");
            _modelCompatibilityTraverser.installTraverseRouter(new SettingsTraverseRouter(), "settings");
            // The note root is routed through NtNoteModelTraverseRouterForCompatibility, a router
            // class used only by this compatibility traverser in this file.
            _modelCompatibilityTraverser.installTraverseRouter(new NtNoteModelTraverseRouterForCompatibility(), "$freenote");
            // The draw router under "E" is the only router installed in all three traversers this
            // class builds.
            _modelCompatibilityTraverser.installTraverseRouter(new DrUnModelTraverseRouter(), "E");
            _modelCompatibilityTraverser.installTraverseRouter(new VcRecordingsTraverseRouter(), "recordings");
        }
        return _modelCompatibilityTraverser;
    }
    
    // バージョンごとのモデル互換性対応処理登録
    public static ModelCompatibility createModelCompatibility() {
        // Lazily built once; handlers installed afterwards through other paths would not come from
        // here.
        if(_modelCompatibility == null) {
            _modelCompatibility = new ModelCompatibility();
            
            // One ModelCompatibilityRangeChecker built with (1, 1) is shared by every key that
            // passes ver1Checker, so changing its arguments affects settings, attachments,
            // recordings, the note root, layers, background images, PDFs, the form units and
            // document settings at once.
            ModelCompatibilityRangeChecker ver1Checker = new ModelCompatibilityRangeChecker(1, 1);
            _modelCompatibility.installHandler(ver1Checker, "settings");
            _modelCompatibility.installHandler(ver1Checker, "attachments");
            // Both the container keys ("attachments", "recordings") and their singular element
            // keys ("attachment", "recording") are registered, all with the same shared checker.
            _modelCompatibility.installHandler(ver1Checker, "attachment");
            _modelCompatibility.installHandler(ver1Checker, "recordings");
            _modelCompatibility.installHandler(ver1Checker, "recording");
            _modelCompatibility.installHandler(ver1Checker, "$freenote");
            // "$page", "$image" and "$web" each get a separate checker built with (1, 2) rather
            // than sharing one; they are distinct instances with equal arguments.
            _modelCompatibility.installHandler(new ModelCompatibilityRangeChecker(1, 2), "$page");
            _modelCompatibility.installHandler(ver1Checker, "$layer");
            _modelCompatibility.installHandler(ver1Checker, "$bgimage");                        
            // "$draw" uses DrUnModelCompatibilityHandler, the only handler here that is neither a
            // range checker nor the form revision checker.
            _modelCompatibility.installHandler(new DrUnModelCompatibilityHandler(), "$draw");                        
            // "$text" is the only key whose checker starts at 2, built with (2, 3).
            _modelCompatibility.installHandler(new ModelCompatibilityRangeChecker(2, 3), "$text");
            _modelCompatibility.installHandler(new ModelCompatibilityRangeChecker(1, 2), "$image");
            _modelCompatibility.installHandler(new ModelCompatibilityRangeChecker(1, 2), "$web");
            _modelCompatibility.installHandler(ver1Checker, "$pdf");
            // The form revision checker is built with (1, 1) like ver1Checker but is a different
            // class, and only "$bgform" uses it.
            ModelCompatibilityFormRevisionChecker formChecker = new ModelCompatibilityFormRevisionChecker(1, 1);
            _modelCompatibility.installHandler(formChecker, "$bgform");
            _modelCompatibility.installHandler(ver1Checker, "$labeledlist");
            _modelCompatibility.installHandler(ver1Checker, "$ruledline");
            _modelCompatibility.installHandler(ver1Checker, "$schedule");
            _modelCompatibility.installHandler(ver1Checker, "$squared");
            _modelCompatibility.installHandler(ver1Checker, "$table");
            _modelCompatibility.installHandler(ver1Checker, "$formparts");
            // This key is the same string that createDocumentSettingsFactory installs for
            // NtDocumentSettings, so the two registrations name the same settings entry.
            _modelCompatibility.installHandler(ver1Checker, "MMJNtDocumentSettings");
        }
        // Returns the shared instance whether it was just built or built earlier.
        return _modelCompatibility;
    }
    
    // ドキュメント用（ドキュメントに紐付ける）の設定エントリーを登録
    public static SettingsFactory createDocumentSettingsFactory() {
        // Built once; both document entries are installed on the first call only.
        if (_settingsFactory == null) {
            _settingsFactory = new SettingsFactory();
            // Each install pairs an IInitializer, which fills a given model through the settings
            // class's static buildInitModel, with an IFactory that wraps a model into the
            // ISettings object, both under the same key string.
            _settingsFactory.install("MMJNtDocumentSettings",
                    new SettingsFactory.IInitializer() {
                        public void initSettings(IModel model) {
                            NtDocumentSettings.buildInitModel(model);
                        }
                    },
                    new SettingsFactory.IFactory() {
                        public ISettings createSettings(SettingsManager settingsManager, String key, IModel model) {
                            return new NtDocumentSettings(settingsManager, key, model);
                        }
                    }
            );
            // NsCollaboSettings from the ns package is the second document entry, kept with the
            // document like the note settings above.
            _settingsFactory.install("MMJNsShareSettings", 
                    new SettingsFactory.IInitializer() {
                        public void initSettings(IModel model) {
                            NsCollaboSettings.buildInitModel(model);
                        }
                    },
                    new SettingsFactory.IFactory() {
                        public ISettings createSettings(SettingsManager settingsManager, String key, IModel model) {
                            return new NsCollaboSettings(settingsManager, key, model);
                        }
                    }
            );
        }
        return _settingsFactory;
    }
    
    // システム用（ドキュメントと独立）の設定エントリーを登録
    public static SettingsFactory createSystemSettingsFactory() {
        // Separate from the document factory, so system and document settings are looked up in
        // different SettingsFactory instances.
        if (_systemSettingsFactory == null) {
            _systemSettingsFactory = new SettingsFactory();
            // Pen settings reuse the initializer and factory pairing: buildInitModel shapes the
            // model and the constructor receives the manager, key and model.
            _systemSettingsFactory.install("MMJNtPenSettings",
                    new SettingsFactory.IInitializer() {
                        public void initSettings(IModel model) {
                            NtPenSettings.buildInitModel(model);
                        }
                    },
                    new SettingsFactory.IFactory() {
                        public ISettings createSettings(SettingsManager settingsManager, String key, IModel model) {
                            return new NtPenSettings(settingsManager, key, model);
                        }
                    }
            );
            // "MMJNtPenSettings.trial" uses the same initializer and class as "MMJNtPenSettings",
            // so the two keys hold independent settings of identical shape.
            _systemSettingsFactory.install("MMJNtPenSettings.trial",
                    new SettingsFactory.IInitializer() {
                        public void initSettings(IModel model) {
                            NtPenSettings.buildInitModel(model);
                        }
                    },
                    new SettingsFactory.IFactory() {
    					public ISettings createSettings(SettingsManager settingsManager, String key, IModel model) {
    						return new NtPenSettings(settingsManager, key, model);
                        }
                    }
            );
            // Eraser settings follow the same pairing with NtEraserSettings.
            _systemSettingsFactory.install("MMJNtEraserSettings",
                    new SettingsFactory.IInitializer() {
                        public void initSettings(IModel model) {
                            NtEraserSettings.buildInitModel(model);
                        }
                    },
                    new SettingsFactory.IFactory() {
                        public ISettings createSettings(SettingsManager settingsManager, String key, IModel model) {
                            return new NtEraserSettings(settingsManager, key, model);
                        }
                    }
            );
            // NtSystemPenSettings sits under its own key, separate from the plain pen entries
            // above.
            _systemSettingsFactory.install("MMJNtSystemPenSettings",
                    new SettingsFactory.IInitializer() {
                        public void initSettings(IModel model) {
                            NtSystemPenSettings.buildInitModel(model);
                        }
                    },
                    new SettingsFactory.IFactory() {
                        public ISettings createSettings(SettingsManager settingsManager, String key, IModel model) {
                            return new NtSystemPenSettings(settingsManager, key, model);
                        }
                    }
            );
            // NtSystemInkSettings follows the same initializer and factory pairing.
            _systemSettingsFactory.install("MMJNtSystemInkSettings",
                    new SettingsFactory.IInitializer() {
                        public void initSettings(IModel model) {
                            NtSystemInkSettings.buildInitModel(model);
                        }
                    },
                    new SettingsFactory.IFactory() {
                        public ISettings createSettings(SettingsManager settingsManager, String key, IModel model) {
                            return new NtSystemInkSettings(settingsManager, key, model);
                        }
                    }
            );
            _systemSettingsFactory.install("MMJNtSystemInkSettings",
                    new SettingsFactory.IInitializer() {
                        public void initSettings(IModel model) {
                            NtSystemInkSettings.buildInitModel(model);
                        }
                    },
                    new SettingsFactory.IFactory() {
                        public ISettings createSettings(SettingsManager settingsManager, String key, IModel model) {
                            return new NtSystemInkSettings(settingsManager, key, model);
                        }
                    }
            );
            // CsDCUserInfoSettings is the only system entry whose class comes from the cs.dc.user
            // package rather than this package or a un package.
            _systemSettingsFactory.install("CabinetUserInfoSettings",
                    new SettingsFactory.IInitializer() {
                        public void initSettings(IModel model) {
                            CsDCUserInfoSettings.buildInitModel(model);
                        }
                    },
                    new SettingsFactory.IFactory() {
                        public ISettings createSettings(SettingsManager settingsManager, String key, IModel model) {
                            return new CsDCUserInfoSettings(settingsManager, key, model);
                        }
                    }
            );
            // Bookmark settings belong to the web unit package but are registered here as
            // system-wide rather than per document.
            _systemSettingsFactory.install("MMJUnWebBookmarkSettings",
                    new SettingsFactory.IInitializer() {
                        public void initSettings(IModel model) {
                            BookmarkSettings.buildInitModel(model);
                        }
                    },
                    new SettingsFactory.IFactory() {
                        public ISettings createSettings(SettingsManager settingsManager, String key, IModel model) {
                            return new BookmarkSettings(settingsManager, key, model);
                        }
                    }
            );
            // The key "MMJNtTextSettings" differs in name from its class, NtTextUnitSettings, so
            // lookups must use the key string, not the class name.
            _systemSettingsFactory.install("MMJNtTextSettings",
                    new SettingsFactory.IInitializer() {
                        public void initSettings(IModel model) {
                            NtTextUnitSettings.buildInitModel(model);
                        }
                    },
                    new SettingsFactory.IFactory() {
                        public ISettings createSettings(SettingsManager settingsManager, String key, IModel model) {
                            return new NtTextUnitSettings(settingsManager, key, model);
                        }
                    }
            );
        }
        // Returns the shared system factory.
        return _systemSettingsFactory;
    }
    
    // attachmentの巡回セット
    public static ModelTraverser createAttachmentsModelTraverser() {
        // Unlike the other creators, this builds a new traverser on every call and caches nothing,
        // so each caller gets its own instance, with only DrUnModelTraverseRouter under "E"
        // installed.
        ModelTraverser traverser = new ModelTraverser(null);
        traverser.installTraverseRouter(new DrUnModelTraverseRouter(), "E");
        return traverser;
    }
    // attachmentの収集
    public static IModelVisitor createAttachmentsModelVisitor() {
        // Created once; the same visitor object is reused by every attachment traversal.
        if ( _visitor == null ) {
            _visitor = new IModelVisitor() {
                public void visit(IModel model, ModelVisitContext visittContext) {
                    // The context passed in must be an AttachmentsModelVisitContext; any other
                    // ModelVisitContext makes this cast throw ClassCastException before any model
                    // type is checked.
                    AttachmentsModelVisitContext context = (AttachmentsModelVisitContext)visittContext;
                    
                    // Dispatch by model type: "$pdf", "$image", "$bgimage" and "$web" each call
                    // their own unit's static hook, the six form kinds share UnFormBase, and every
                    // other type, including "$draw", "$text" and "$bgform", falls through with no
                    // hook called.
                    String mType = model.getModelType();
                    if ( mType.equals("$pdf") ) {
                        // Every hook receives the same model and the already cast context, so a
                        // hook works on the same context object that the caller supplied.
                        UnPDFUnit.visitModelForAttachments( model, context );
                    } else if ( mType.equals("$image") ) {
                        UnImageUnit.visitModelForAttachments( model, context );
                    } else if ( mType.equals("$bgimage") ) {
                        UnBGImageUnit.visitModelForAttachments( model, context );
                    } else if ( mType.equals("$web") ) {
                        UnWebUnit.visitModelForAttachments( model, context );
                    } else if ( mType.equals("$formparts")
                            || mType.equals("$table")
                            || mType.equals("$schedule")
                            || mType.equals("$ruledline")
                            || mType.equals("$squared")
                            || mType.equals("$labeledlist")) {
                        // One static hook in UnFormBase covers all six form-style types, so a new
                        // form kind needs its string added to this condition to be seen.
                        UnFormBase.visitModelForAttachments( model, context );
                    }
                }
            };
        }
        // Returns the shared visitor.
        return _visitor;
    }
    
    
    // 一意のIDセット
    public static ModelTraverser createIdentifierModelTraverser() {
        // Cached, unlike createAttachmentsModelTraverser, though it installs the same single "E"
        // router.
        if ( _id_traverser == null ) {
            _id_traverser = new ModelTraverser(null);
            _id_traverser.installTraverseRouter(new DrUnModelTraverseRouter(), "E");
        }
        return _id_traverser;
    }
    // ページ・レイヤー・ユニットのID生成
    public static IModelVisitor createIdentifierModelVisitor() {
        // Built once and shared by every ID traversal.
        if ( _id_visitor == null ) {
            _id_visitor = new IModelVisitor() {
                
                @Override
                public void visit(IModel model, ModelVisitContext context) {
                    // "$page" and "$layer" go to their own controllers' ID methods, "$web" to
                    // UnWebUnit, and "$draw", "$pdf", "$image", "$text" and "$bgimage" to the
                    // shared NtUnitController method; any other type, such as the note root,
                    // "$bgform" or the form units, gets no ID from this visitor.
                    String mType = model.getModelType();
                    if ( mType.equals("$page") ) {
                        NtPageController.visitModelForPageID( model, context );
                    } else if ( mType.equals("$layer") ) {
                        NtLayerController.visitModelForLayerID( model, context );
                    } else if ( mType.equals("$draw") ) {
                        // Each of these unit branches passes the model and context unchanged to
                        // NtUnitController.visitModelForUnitID; they differ only in the type
                        // string tested.
                        NtUnitController.visitModelForUnitID( model, context );
                    } else if ( mType.equals("$pdf") ) {
                        NtUnitController.visitModelForUnitID( model, context );
                    } else if ( mType.equals("$image") ) {
                        NtUnitController.visitModelForUnitID( model, context );
                    } else if ( mType.equals("$web") ) {
                        // "$web" is routed to UnWebUnit.visitModelForUnitID instead of the shared
                        // NtUnitController method used by the neighbouring unit types.
                        UnWebUnit.visitModelForUnitID( model, context );
                    } else if ( mType.equals("$text") ) {
                        NtUnitController.visitModelForUnitID( model, context );
                    } else if ( mType.equals("$bgimage") ) {
                        NtUnitController.visitModelForUnitID( model, context );
                    }
                }
            };
        }
        return _id_visitor;
    }
    
    // UndoPerformerを登録
    public static void registerUndoPerformers(NtDocument doc, boolean newState) {
        // The model manager is fetched once and both branches touch the same ten performers in the
        // same order, so a performer added to one list must also go in the other or unregistering
        // would leave it registered.
        IModelManager mdm = doc.getModelManager();
        // true registers every performer on this document's manager and false removes them;
        // nothing here checks whether a performer is already registered.
        if ( newState == true ) {
            CompoundUndo.registerPerformer( mdm );
            NtNoteController.registerPerformer( mdm );
            NtPageController.registerPerformer( mdm );
            UnTextUnit.registerPerformer( mdm );
            UnBGImageUnit.registerPerformer( mdm );
            UnImageUnit.registerPerformer( mdm );
            DrUnUnitController.registerPerformer( mdm );
            UnPDFUnit.registerPerformer( mdm );
            UnWebUnit.registerPerformer( mdm );
            CtUndoPerformer.registerPerformer( mdm );
        } else {
            // Unregistering follows the registration order exactly rather than reversing it.
            CompoundUndo.unregisterPerformer( mdm );
            NtNoteController.unregisterPerformer( mdm );
            NtPageController.unregisterPerformer( mdm );
            UnTextUnit.unregisterPerformer( mdm );
            UnBGImageUnit.unregisterPerformer( mdm );
            UnImageUnit.unregisterPerformer( mdm );
            DrUnUnitController.unregisterPerformer( mdm );
            UnPDFUnit.unregisterPerformer( mdm );
            UnWebUnit.unregisterPerformer( mdm );
            CtUndoPerformer.unregisterPerformer( mdm );
        }
    }
    
    // NtUnitController で使用する Extenderを登録
    public static void registerUnitContainerExtenders() {
        // UnTextUnit の登録
        NtUnitController.registerUnitContainerExtender( new UnTextUnitContainerExtender() );
        // UnImageUnit の登録
        NtUnitController.registerUnitContainerExtender( new UnImageUnitContainerExtender() );
        // UnWebUnit の登録
        NtUnitController.registerUnitContainerExtender( new UnWebUnitContainerExtender() );
    }
    
    // カスタムモデルを登録
    public static void registerModelCreators() {
        // Text Unit model
        ModelFactory.registerModelCreator( new TextModelCreator() );
        
        // sqlite
        ModelFactory.registerModelCreator(new SqlModelCreator( ));
    }
    
    /**
     * Each row pairs a document kind (Hayabusadoc, Part, COMMON or AtCollabo) with an outgoing and
     * an incoming subconverter class; the two CvDrawElementOld rows pass null for the outgoing
     * class and name only an incoming class.
     */
    private static CvZippedXmlConverterTable[] _converter_table = {
            new CvZippedXmlConverterTable(CvZippedXMLKind.Hayabusadoc, CvDocManifestOutgoingSubconverter.class, CvDocManifestIncomingSubconverter.class),
            new CvZippedXmlConverterTable(CvZippedXMLKind.Part, CvPartManifestOutgoingSubconverter.class, CvPartManifestIncomingSubconverter.class),
            new CvZippedXmlConverterTable(CvZippedXMLKind.Hayabusadoc, CvFreeNoteOutgoingSubconverter.class, CvFreeNoteIncomingSubconverter.class),
            new CvZippedXmlConverterTable(CvZippedXMLKind.COMMON, CvAttachmentsOutgoingSubconverter.class, CvAttachmentsIncomingSubconverter.class),
            new CvZippedXmlConverterTable(CvZippedXMLKind.COMMON, CvRecordingsOutgoingSubconverter.class, CvRecordingsIncomingSubconverter.class),
            new CvZippedXmlConverterTable(CvZippedXMLKind.COMMON, CvDocSettingsOutgoingSubconverter.class, CvDocSettingsIncomingSubconverter.class),
            new CvZippedXmlConverterTable(CvZippedXMLKind.COMMON, CvDrawOutgoingSubconverter.class, CvDrawIncomingSubconverter.class),
            new CvZippedXmlConverterTable(CvZippedXMLKind.Part, CvDrawElementOutgoingSubconverter.class, CvDrawElementIncomingSubconverter.class),
            new CvZippedXmlConverterTable(CvZippedXMLKind.Part, null, CvDrawElementOldIncomingSubconverter.class),
            new CvZippedXmlConverterTable(CvZippedXMLKind.Part, null, CvDrawElementOld2IncomingSubconverter.class),
            new CvZippedXmlConverterTable(CvZippedXMLKind.COMMON, CvTextOutgoingSubconverter.class, CvTextIncomingSubconverter.class),
            new CvZippedXmlConverterTable(CvZippedXMLKind.COMMON, CvImageOutgoingSubconverter.class, CvImageIncomingSubconverter.class),
            new CvZippedXmlConverterTable(CvZippedXMLKind.COMMON, CvBGImageOutgoingSubconverter.class, CvBGImageIncomingSubconverter.class),
            new CvZippedXmlConverterTable(CvZippedXMLKind.COMMON, CvFormOutgoingSubconverter.class, CvFormIncomingSubconverter.class),
            new CvZippedXmlConverterTable(CvZippedXMLKind.COMMON, CvWebOutgoingSubconverter.class, CvWebIncomingSubconverter.class),
            new CvZippedXmlConverterTable(CvZippedXMLKind.COMMON, CvPdfOutgoingSubconverter.class, CvPdfIncomingSubconverter.class),
            new CvZippedXmlConverterTable(CvZippedXMLKind.COMMON, CvSqlDbOutgoingSubconverter.class, CvSqlDbIncomingSubconverter.class),
            new CvZippedXmlConverterTable(CvZippedXMLKind.AtCollabo, CvCollaboManifestOutgoingSubconverter.class, CvCollaboManifestIncomingSubconverter.class),
            new CvZippedXmlConverterTable(CvZippedXMLKind.AtCollabo, CvCollaboNoteOutgoingSubconverter.class, CvCollaboNoteIncomingSubconverter.class),
            new CvZippedXmlConverterTable(CvZippedXMLKind.AtCollabo, CvCollaboSettingsOutgoingSubconverter.class, CvCollaboSettingsIncomingSubconverter.class)
    };

    /**
     * ドキュメント形式、ドキュメントで使用される各データ種別、変換方式の組み合わせのいずれか、
     * 当該変換で登録された変換処理が存在しなかった場合は、nullを返さず、空の変換機を返す。
     *
     * @param docKind 当該ドキュメント形式
     * @param convType 当該変換の種別
     * @return 当該変換のための変換機
     */
    public static CvModelConverter createZippedXMLModelConverter(CvZippedXMLKind docKind, CvConvertType convType) {
        // A fresh CvModelConverter is made on every call, so registrations for one kind and
        // conversion type never mix with those of another call.
        CvModelConverter mc = new CvModelConverter();
        // Every row's register is called in array order with the converter and the requested kind
        // and conversion type, so rows are visited even when they do not match.
        for( CvZippedXmlConverterTable table : _converter_table ) {
            table.register(mc, docKind, convType);
        }
        // The converter is returned even when no row registered anything, giving callers an empty
        // converter rather than null.
        return mc;
    }
    
    // ドキュメントの種別が属すMIME type を調べる
    public static String mimeTypeOfDocument( IModelManager mdm ) {
        // Only the root model's type decides the answer: "$freenote" gives the atdoc string,
        // "$sharenote" the atshare string, and any other root type gives null.
        IModel mdl = mdm.getRootModel();
        String mdlTyp = mdl.getModelType();
        if ( "$freenote".equals( mdlTyp ) ) {
            return "application/vnd.zenvitec.model.atdoc";
        } else if ( "$sharenote".equals( mdlTyp ) ) {
            return "application/vnd.zenvitec.model.atshare";
        }
        // This null flows safely into createDocumentEditEngineForMimeType, because the comparisons
        // there call equals on the constants, so null matches neither and selects the unknown
        // engine.
        return null;
    }
    
    // 指定のMIMEタイプのドキュメントを編集するためのNtDocumentEditEngineを返す
    public static NtDocumentEditEngine createDocumentEditEngineForMimeType(String mymeType, IModelManager mdm) {
        // Comparing with the constant first means a null or unmatched type never throws; the
        // method never returns null, falling back to NtDocumentEditEngineForUnknown.
        if ( "application/vnd.zenvitec.model.atdoc".equals( mymeType ) ) {
            return new NtDocumentEditEngineForFreenote( mdm, mymeType );
        } else if ( "application/vnd.zenvitec.model.atshare".equals( mymeType ) ) {
            return new NtDocumentEditEngineForCollabo( mdm, mymeType );
        }
        // The fallback engine still receives the original type string, null included, together
        // with the model manager.
        return new NtDocumentEditEngineForUnknown( mdm, mymeType );
    }
    
}

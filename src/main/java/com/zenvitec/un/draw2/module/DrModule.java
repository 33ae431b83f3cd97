/*
 * Builds and tears down the managers that a drawing module keeps in a shared DrModuleContext. The
 * constructor fills only the empty manager slots, in a fixed order: interval, mesh, style,
 * element, group, then command and selection. It checks cancelInitialization() between stages, so
 * a cancel stops further creation but leaves the managers already set. The style, element and
 * group managers are each backed by a sub-model read from the context's model, and a new one is
 * created and stored there if it is missing. destroy releases every slot, and the static factories
 * build module models with optional sub-models attached.
 */
package com.zenvitec.un.draw2.module;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.group.DrGrGroupManager;
import com.zenvitec.un.draw2.library.interval.DrInIntervalManager;
import com.zenvitec.un.draw2.library.mesh.DrMsMeshManager;
import com.zenvitec.un.draw2.library.style.DrStStyleManager;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.module.command.DrCommandManager;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.selection.DrSelectionManager;

/**
 * Holds no managers itself; every manager lives in the context, so other code reaches them through
 * it and destroy empties those slots.
 */
public class DrModule
{
    /** モジュールコンテキスト */
    private DrModuleContext    m_context;

    /** モデルタイプ */
    public  static final String MODEL_TYPE = "M";

    /** 初期化処理 */
    public DrModule(DrModuleContext context)
    {
        // コンテキストクラスを保持し、内部で利用する
        m_context = context;

        // Interval and mesh managers are created before any cancel check, so they exist even when
        // initialization is cancelled; a manager the caller already put in the context is kept.
        if(m_context.intervalManager() == null)
            m_context.setIntervalManager(new DrInIntervalManager());

        if(m_context.meshManager() == null)
            m_context.setMeshManager(new DrMsMeshManager(null));

        // cancelInitialization() is read again before each later stage; once it reports true, no
        // further managers are created and those already set stay in the context.
        if(! m_context.cancelInitialization())
        {
            if(m_context.styleManager() == null)
            {
                // Stays null when the context has no model, and the style manager is then
                // constructed with a null model.
                IModel styleManagerModel = null;
                if(m_context.model() != null)
                {
                    // モデルからスタイルマネージャモデルを取得
                    styleManagerModel = DrAcModel.modelPropertyForName("SM",
                                                                       m_context.model());
                    // An existing sub-model stored under "SM" is reused; only when it is absent is
                    // a new one made and written back, so a later module on the same model finds
                    // it.
                    if(styleManagerModel == null)
                    {
                        // 無ければスタイルマネージャモデルを新規作成、モデルに設定
                        styleManagerModel = DrStStyleManager.newEmptyStyleManagerModelWithFamily(m_context.model());
                        DrAcModel.setModelPropertyForName("SM",
                                                          styleManagerModel,
                                                          m_context.model());
                    }
                }
                m_context.setStyleManager(new DrStStyleManager(styleManagerModel, m_context.idPrefix()));

                // Clean-always mode is turned on only for a style manager created here, and only
                // when not collaborating; a style manager supplied through the context is left
                // unchanged.
                if(! m_context.isCollaborating())
                    m_context.styleManager().setCleanAlways(true);
            }
            if(! m_context.cancelInitialization())
            {
                if(m_context.elementManager() == null)
                {
                    // Same pattern as the style stage, using key "EM"; the element manager also
                    // receives the whole context.
                    IModel elementManagerModel = null;
                    if(m_context.model() != null)
                    {
                        // モデルからエレメントマネージャモデルを取得
                        elementManagerModel = DrAcModel.modelPropertyForName("EM",
                                                                             m_context.model());
                        if(elementManagerModel == null)
                        {
                            // 無ければエレメントマネージャモデルを新規作成、モデルに設定
                            elementManagerModel = DrElementManager.newEmptyElementManagerModelWithFamily(m_context.model());
                            DrAcModel.setModelPropertyForName("EM",
                                                              elementManagerModel,
                                                              m_context.model());
                        }
                    }
                    m_context.setElementManager(new DrElementManager(elementManagerModel,
                                                                     m_context,
                                                                     m_context.idPrefix()));
                }
                // Reaching this point means the style stage ran, so styleManager() is set, either
                // by the caller or above; the clean runs only after the element manager exists.
                if(! m_context.cancelInitialization())
                {
                    // スタイルのクリーンを実行し、不要になったスタイルを削除する
                    m_context.styleManager().clean();

                    if(m_context.groupManager() == null)
                    {
                        // Same pattern again, using key "GM"; a null context model leaves the
                        // group manager with a null model.
                        IModel groupManagerModel = null;
                        if(m_context.model() != null)
                        {
                            // モデルからグループマネージャモデルを取得
                            groupManagerModel = DrAcModel.modelPropertyForName("GM",
                                                                               m_context.model());
                            if(groupManagerModel == null)
                            {
                                // 無ければグループマネージャモデルを新規作成、モデルに設定
                                groupManagerModel = DrGrGroupManager.newEmptyGroupManagerModelWithFamily(m_context.model());
                                DrAcModel.setModelPropertyForName("GM",
                                                                  groupManagerModel,
                                                                  m_context.model());
                            }
                        }
                        m_context.setGroupManager(new DrGrGroupManager(groupManagerModel,
                                                                       m_context.idPrefix()));
                    }
                    if(! m_context.cancelInitialization())
                    {
                        // Command and selection managers are built last and get the context, so
                        // the interval, mesh, style, element and group managers are all in place
                        // by the time these constructors run.
                        if(m_context.commandManager() == null) m_context.setCommandManager(new DrCommandManager(m_context));
                        if(m_context.selectionManager() == null) m_context.setSelectionManager(new DrSelectionManager(m_context, m_context.idPrefix()));
                    }
                }
            }
        }
    }

    /**
     * Each manager is destroyed and its slot set to null, command and selection first and interval
     * last; null slots are skipped, so a module whose initialization was cancelled part way is
     * handled as well.
     */
    public void destroy()
    {
        // オブジェクトを全て解放

        // コマンドマネージャ
        if(m_context.commandManager() != null)
        {
            m_context.commandManager().destroy();
            m_context.setCommandManager(null);
        }
        // 選択マネージャ
        if(m_context.selectionManager() != null)
        {
            m_context.selectionManager().destroy();
            m_context.setSelectionManager(null);
        }
        // エレメントマネージャ
        if(m_context.elementManager() != null)
        {
            m_context.elementManager().destroy();
            m_context.setElementManager(null);
        }
        // メッシュマネージャ
        if(m_context.meshManager() != null)
        {
            m_context.meshManager().destroy();
            m_context.setMeshManager(null);
        }
        // グループマネージャ
        if(m_context.groupManager() != null)
        {
            m_context.groupManager().destroy();
            m_context.setGroupManager(null);
        }
        // スタイルマネージャ
        if(m_context.styleManager() != null)
        {
            m_context.styleManager().destroy();
            m_context.setStyleManager(null);
        }
        // インターバルマネージャ
        if(m_context.intervalManager() != null)
        {
            m_context.intervalManager().destroy();
            m_context.setIntervalManager(null);
        }

        // Once the context is dropped, the module must not be used again.
        m_context = null;
    }

    /** 空のモジュールモデルを生成 */
    public static IModel newEmptyModuleModelWithFamily(IModel model)
    {
        IModel result = DrAcModel.newModelWithType(MODEL_TYPE, model);
        // On failure the error is logged but null is still returned, so callers must check the
        // result.
        if(result == null)
        {
            DrUtLogger.error(0, null);
        }
        return result;
    }

    /** モジュールモデルを生成（エレメントマネージャモデルから） */
    public static IModel newModuleModelWithElementManagerModel(IModel elementManagerModel,
                                                               IModel styleManagerModel,
                                                               IModel groupManagerModel,
                                                               IModel model)
    {
        // モデルを新規作成
        IModel result = newEmptyModuleModelWithFamily(model);
        // A failed creation is logged here as well as inside newEmptyModuleModelWithFamily, and
        // null is returned with no sub-models attached.
        if(result == null)
        {
            DrUtLogger.error(0, null);
        }
        else
        {
            // エレメントマネージャモデルプロパティを新規作成モデルに追加
            if(elementManagerModel != null && DrAcModel.checkModel(elementManagerModel) == true)
            {
                // Each sub-model is attached only if it is non-null and passes checkModel; a
                // skipped one is simply absent, and the DrModule constructor later creates a fresh
                // one under that key.
                DrAcModel.setModelPropertyForName("EM",
                                                  elementManagerModel,
                                                  result);
            }
            // スタイルマネージャモデルプロパティを新規作成モデルに追加
            if(styleManagerModel != null && DrAcModel.checkModel(styleManagerModel) == true)
            {
                DrAcModel.setModelPropertyForName("SM",
                                                  styleManagerModel,
                                                  result);
            }
            // グループマネージャモデルプロパティを新規作成モデルに追加
            if(groupManagerModel != null && DrAcModel.checkModel(groupManagerModel) == true)
            {
                DrAcModel.setModelPropertyForName("GM",
                                                  groupManagerModel,
                                                  result);
            }
        }
        return result;
    }
}

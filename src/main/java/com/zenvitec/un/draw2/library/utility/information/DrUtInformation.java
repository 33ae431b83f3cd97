/*
 * Holds three optional pieces of content provenance: a creator string, a creation time as a Double
 * and a collaboration room name. It copies them to and from an IModel as named properties through
 * DrAcModel. Each save writes a non-null field and removes the property when the field is null, so
 * the model mirrors the object. restoreFromModel reads the same keys back and returns null when
 * none is present. Each model operation first checks the model with DrAcModel.checkModel and, if
 * that fails, only logs an error.
 */
package com.zenvitec.un.draw2.library.utility.information;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

/* Information */

/**
 * コンテンツの制作情報。
 *
 * つまり：　作成者
 * 　　　　　コラボレーションルーム
 * 　　　　　創作日時
 *  
 * など。
 * 
 * 
 */
public class DrUtInformation
{
	/**
	 * このインスタンスの作成者を文字列形式で取得する。
	 */
	public String creator()
	{
		return m_creator;
	}

	/**
	 * このインスタンスの作成者を文字列形式で設定する。
	 */
	public void setCreator(String creator)
	{
		m_creator = creator;
	}

	/**
	 * このインスタンスが作成された時刻を取得する。
	 */
	public Double creationTime()
	{
		return m_creationTime;
	}

	/**
	 * このインスタンスが作成された時刻を設定する。
	 */
	public void setCreationTime(Double creationTime)
	{
		m_creationTime = creationTime;
	}

	/**
	 * このインスタンスがコラボレーションを介して作成されたものであれば、ルーム名を取得する。
	 */
	public String collaborationRoom()
	{
		return m_collaborationRoom;
	}

	/**
	 * このインスタンスがコラボレーションを介して作成されたものであれば、ルーム名を設定する。
	 */
	public void setCollaborationRoom(String collaborationRoom)
	{
		m_collaborationRoom = collaborationRoom;
	}

	/**
	 * クリエイターの情報をモデルに書き込む。
	 */
	public void saveToModel(IModel model)
	{
		// A model rejected by checkModel is left untouched; the call only logs.
		if (!DrAcModel.checkModel(model)) {
			DrUtLogger.error(0, null);
		}
		else {
			// 作者プロパティ。
			if (m_creator != null) {
				DrAcModel.setStringPropertyForName(DrUtInformation.MODEL_PROPERTY_CREATOR, m_creator, model);
			}
			else {
				// Removing rather than skipping clears a value that an earlier save left in the
				// model.
				DrAcModel.removePropertyForName(DrUtInformation.MODEL_PROPERTY_CREATOR, model);
			}

			// 日時プロパティ。
			if (m_creationTime != null) {
				// The Double is stored as a number property; restoreFromModel reads any Number
				// back and converts it with doubleValue.
				DrAcModel.setNumberPropertyForName(DrUtInformation.MODEL_PROPERTY_CREATION_TIME, m_creationTime, model);
			}
			else {
				DrAcModel.removePropertyForName(DrUtInformation.MODEL_PROPERTY_CREATION_TIME, model);
			}

			// コラボルームプロパティ。
			if (m_collaborationRoom != null) {
				DrAcModel.setStringPropertyForName(DrUtInformation.MODEL_PROPERTY_COLLABORATION_ROOM,
						                             m_collaborationRoom,
						                             model);
			}
			else {
				DrAcModel.removePropertyForName(DrUtInformation.MODEL_PROPERTY_COLLABORATION_ROOM, model);
			}
		}
	}

	/**
	 * クリエイターの情報をモデルに書き込む。
	 */
	public void saveCreatorToModel(IModel model)
	{
		// Writes only the creator key and leaves the other two properties as they are.
		if (!DrAcModel.checkModel(model)) {
			DrUtLogger.error(0, null);
		}
		else {
			// 作者プロパティ。
			if (this.m_creator != null) {
				DrAcModel.setStringPropertyForName(DrUtInformation.MODEL_PROPERTY_CREATOR, this.m_creator, model);
			}
			else {
				DrAcModel.removePropertyForName(DrUtInformation.MODEL_PROPERTY_CREATOR, model);
			}
		}
	}

	/**
	 * クリエイションタイムの情報をモデルに書き込む。
	 */
	public void saveCreationTimeToModel(IModel model)
	{
		// Same rule as saveToModel, limited to the time key.
		if (!DrAcModel.checkModel(model)) {
			DrUtLogger.error(0, null);
		}
		else {
			// 日時プロパティ。
			if (m_creationTime != null) {
				DrAcModel.setNumberPropertyForName(DrUtInformation.MODEL_PROPERTY_CREATION_TIME, m_creationTime, model);
			}
			else {
				DrAcModel.removePropertyForName(DrUtInformation.MODEL_PROPERTY_CREATION_TIME, model);
			}
		}
	}

	/**
	 * コラボレーションルームの情報をモデルに書き込む。
	 */
	public void saveCollaborationRoomToModel(IModel model)
	{
		// Touches only the room key.
		if (!DrAcModel.checkModel(model)) {
			DrUtLogger.error(0, null);
		}
		else {
			// CollaborationRoom。
			if (m_collaborationRoom != null) {
				DrAcModel.setStringPropertyForName(DrUtInformation.MODEL_PROPERTY_COLLABORATION_ROOM, m_collaborationRoom, model);
			}
			else {
				DrAcModel.removePropertyForName(DrUtInformation.MODEL_PROPERTY_COLLABORATION_ROOM, model);
			}
		}
	}

	@Override
	public DrUtInformation clone()
	{
		// Builds a new instance rather than calling Object.clone; the copied fields are String and
		// Double, which are immutable, so the copy and the original cannot affect each other
		// through them.
		DrUtInformation infomation = new DrUtInformation();
		infomation.m_creator = this.m_creator;
		infomation.m_creationTime = this.m_creationTime;
		infomation.m_collaborationRoom = this.m_collaborationRoom;
		return infomation;
	}

	/**
	 * モデルからDrUtInformationを復元する。
	 */
	static public DrUtInformation restoreFromModel(IModel model)
	{
		// Stays null when the model fails the check or holds none of the three properties.
		DrUtInformation creator = null;

		if (!DrAcModel.checkModel(model)) {
			DrUtLogger.error(0, null);
		}
		else {
			// 有効なプロパティがなければnullを返す。
			boolean valid = false;

			// Creator。
			String creatorString = DrAcModel.stringPropertyForName(DrUtInformation.MODEL_PROPERTY_CREATOR, model);

			if (creatorString != null) {
				valid = true;
			}

			// Date.
			Number creationTimeNumber = DrAcModel.numberPropertyForName(DrUtInformation.MODEL_PROPERTY_CREATION_TIME, model);

			if (creationTimeNumber != null) {
				valid = true;
			}

			// Collaboration room.
			String collaborationRoom = DrAcModel.stringPropertyForName(DrUtInformation.MODEL_PROPERTY_COLLABORATION_ROOM, model);

			if (collaborationRoom != null) {
				valid = true;
			}

			// 一つでも有効なプロパティがあれば、復元処理。
			if (valid) {
				// Absent properties stay null in the restored object, so a model holding only some
				// keys gives a partly filled instance.
				creator = new DrUtInformation();
				creator.m_creator = creatorString;
				// A stored time of any Number type is widened to Double; a missing one stays null
				// rather than becoming 0.
				creator.m_creationTime = creationTimeNumber != null ? creationTimeNumber.doubleValue() : null;
				creator.m_collaborationRoom = collaborationRoom;
			}
		}

		return creator;
	}

	/**
	 * Drops all three keys at once, so a later restoreFromModel on this model returns null unless
	 * something writes them again.
	 */
	static public void removeAllPropertiesFromModel(IModel model)
	{
		if (!DrAcModel.checkModel(model)) {
			DrUtLogger.error(0, null);
		}
		else {
			DrAcModel.removePropertyForName(DrUtInformation.MODEL_PROPERTY_CREATOR, model);
			DrAcModel.removePropertyForName(DrUtInformation.MODEL_PROPERTY_CREATION_TIME, model);
			DrAcModel.removePropertyForName(DrUtInformation.MODEL_PROPERTY_COLLABORATION_ROOM, model);
		}
	}

	// ////////////////////////////////////////////////////////////////////// Model定数
	public static final String MODEL_PROPERTY_CREATOR = "uIC";
	public static final String MODEL_PROPERTY_CREATION_TIME = "uIT";
	public static final String MODEL_PROPERTY_COLLABORATION_ROOM = "uIR";

	// //////////////////////////////////////////////////////////////////////
	//
	// Private Properties
	//
	// //////////////////////////////////////////////////////////////////////
	private String m_creator;
	private Double m_creationTime; // nullable
	private String m_collaborationRoom;

}

/*
 * Runs one sync step for a piece of content, moving it between a local store and a server. The
 * framework calls the three final Intent-taking hooks. beforeProcess(Intent) stores the intent and
 * sets up the shared access utility from the user info bean. processOne(Intent) runs the
 * subclass's before, one and after steps in that order. afterProcess(Intent) clears the utility.
 * The protected reserve, download and upload helpers do any server work first, then group their
 * local writes into one executeTrans call on the proxy the subclass supplies, and report failures
 * as FailSkipNext.
 */
package com.zenvitec.dm.impl.sync.common;

import android.content.Intent;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.sync.DmIntentService;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.Callable;

public abstract class DmDigitalCabinetSyncIntentService extends DmIntentService
{
	/**
	 * Static, so one value is shared by every service instance in the process; it is read and
	 * written only through the two accessors below.
	 */
	protected static boolean _isRecovery = false;
	
	public static boolean isRecovery()
	{
		return _isRecovery;
	}
	
	public static void setRecovery(boolean isRecovery)
	{
		_isRecovery = isRecovery;
	}

	/**
	 * Built once per instance, initialised in beforeProcess(Intent) and cleared in
	 * afterProcess(Intent), so the helpers that use it rely on running between those two calls.
	 */
	private DmDigitalCabinetAccessUtils _accessUtils;
	
	/**
	 * Null until beforeProcess(Intent) runs, so every extra getter below throws
	 * NullPointerException if it is called earlier.
	 */
	private Intent _intent;
	
	// constructor
	
	protected DmDigitalCabinetSyncIntentService()
	{
		_accessUtils = new DmDigitalCabinetAccessUtils();
	}

	// common methods
	
	protected Serializable getSerializableExtra(String key)
	{
		return _intent.getSerializableExtra(key);
	}
	
	protected String getStringExtra(String key)
	{
		return _intent.getStringExtra(key);
	}
	
	protected boolean getBooleanExtra(String key, boolean defaultValue)
	{
		return _intent.getBooleanExtra(key, defaultValue);
	}
	
	protected int getIntExtra(String key, int defaultValue)
	{
		return _intent.getIntExtra(key, defaultValue);
	}
	
	protected double getDoubleExtra(String key, double defaultValue)
	{
		return _intent.getDoubleExtra(key, defaultValue);
	}
	
	/**
	 * A missing key gives null; a value that is not a HashMap throws ClassCastException here,
	 * because the cast is checked at runtime against the raw HashMap type.
	 */
	@SuppressWarnings("unchecked")
	protected HashMap<?, ?> getHashMapExtra(String key)
	{
    	return (HashMap<String,Serializable>)_intent.getSerializableExtra(key);
	}
	
	/**
	 * Never returns null: a missing extra, or an extra of another type, gives a new empty bean
	 * instead.
	 */
	protected DmSyncUserInfoBean getDmSyncUserInfoBean(String dmSyncUserInfoBeanKey)
	{
		DmSyncUserInfoBean bean = null;
		
		// The extra is fetched twice, once for the type test and once for the cast.
		if (_intent.getSerializableExtra(dmSyncUserInfoBeanKey) instanceof DmSyncUserInfoBean)
		{
			bean = (DmSyncUserInfoBean)_intent.getSerializableExtra(dmSyncUserInfoBeanKey);
		}
		
		if (bean == null)
		{
			// could not use serializable object. use an empty bean.
			bean = new DmSyncUserInfoBean();
		}
		
		return bean;
	}
	
	protected DmDigitalCabinetAccessUtils getAccessUtils()
	{
		return _accessUtils;
	}
	
	protected Intent getIntent()
	{
		return _intent;
	}
	
	/**
	 * Subclass steps that processOne(Intent) calls in order; getContentsProxy supplies the local
	 * store that the transaction helpers write to.
	 */
	public abstract DmIntentService.StatusCode beforeProcess();
	protected abstract IDmSyncClientContentsCproxy getContentsProxy();
	public abstract DmIntentService.StatusCode processOne();
	public abstract DmIntentService.StatusCode afterProcess();
	
	@Override
	public final DmIntentService.StatusCode beforeProcess(Intent intent)
	{
		_intent = intent;
		// This key must match the literal that the controller puts into the extras it pushes.
		_accessUtils.init(getDmSyncUserInfoBean("mmjdm.sync.fw.extparam.key.userInfoBean"));
		return StatusCode.Success;
	}
	
	/**
	 * The intent parameter is not read, because the steps use the intent stored by
	 * beforeProcess(Intent). A null status or any Throwable becomes FatalStopError. For example,
	 * if processOne() returns FailSkipNext, that status is returned at once and afterProcess()
	 * never runs.
	 */
	@Override
	public final DmIntentService.StatusCode processOne(Intent intent)
	{
		StatusCode code;
		try
		{
			code = this.beforeProcess();
			if (code == null)
			{
				code = StatusCode.FatalStopError;
			}
			switch (code)
			{
			case FatalStopError:
			case FailSkipNext:
				return code;
			default:
				break;
			}
		}
		catch (Throwable e)
		{
			CmLog.error(e);
			code = StatusCode.FatalStopError;
			return code;
		}
		
		try
		{
			code = this.processOne();
			if (code == null)
			{
				code = StatusCode.FatalStopError;
			}
			switch (code)
			{
			case FatalStopError:
			case FailSkipNext:
				return code;
			default:
				break;
			}
		}
		catch (Throwable e)
		{
			CmLog.error(e);
			code = StatusCode.FatalStopError;
			return code;
		}
		
		try
		{
			code = this.afterProcess();
			if (code == null)
			{
				code = StatusCode.FatalStopError;
			}
			// Every status falls through, so whatever afterProcess() returns, or FatalStopError in
			// place of null, becomes the result.
			switch (code)
			{
			case Success:
			default:
				break;
			}
		}
		catch (Throwable e)
		{
			CmLog.error(e);
			// No early return here: control falls to the shared return with FatalStopError.
			code = StatusCode.FatalStopError;
		}
		return code;
	}
	
	@Override
	public final DmIntentService.StatusCode afterProcess(Intent intent)
	{
		_accessUtils.clear();
		return StatusCode.Success;
	}
	
	/**
	 * The resource id comes from the server through the access utility. Callers treat a null
	 * result as a reason to skip the entity.
	 */
	protected String generateResourceIdOnServer(String clientId)
	{
		DmDigitalCabinetAccessUtils utils = getAccessUtils();
		
		// generate resourceId on server.
		return utils.generateResourceIdOnServer();
	}
	
	/**
	 * Any exception while obtaining the server id or revision returns FailSkipNext before the
	 * local store is touched. Only after that are both values written inside one executeTrans
	 * call.
	 */
	protected StatusCode reserveServerIdAndDefaultLastSyncedRevision(final String clientId)
	{
		final DmDigitalCabinetAccessUtils utils = getAccessUtils();
		
		final String serverId;
		final String lastSyncedRevision;
		try
		{
			String resourceId = generateResourceIdOnServer(clientId);
			if (resourceId == null)
			{
				// skip this entity.
				return StatusCode.FailSkipNext;
			}
			
			// generate entryUrl on server.
			serverId = utils.getServerIdForResourceId(resourceId);
			
			lastSyncedRevision = utils.generateLastSyncedRevision(clientId, serverId);
		}
		catch (Exception e)
		{
			// skip this entity.
			return StatusCode.FailSkipNext;
		}
		
		// Fetched after the server work, so a failure there leaves no local change to undo.
		final IDmSyncClientContentsCproxy p = getContentsProxy();
		
		Callable<Void> c = new Callable<Void>()
		{
			@Override
			public Void call() throws Exception {
				// set initial last synced revision.
				boolean ret = p.setLastSyncedRevision(clientId, lastSyncedRevision);
				// Throwing makes executeTrans fail, which the catch below turns into FailSkipNext.
				// The same pattern is used in every callable in this class.
				if (ret == false)
				{
					throw new CmException();
				}
				
				// set server id.
				ret = p.setServerId(serverId, clientId);
				if (ret == false)
				{
					throw new CmException();
				}
				
				return null;
			}
		};
		
		try
		{
			p.executeTrans(c);
		}
		catch (Exception e)
		{
			// trans failed.
			// skip this entity.
			return StatusCode.FailSkipNext;
		}
		
		return StatusCode.Success;
	}
	
	/**
	 * Writes only the revision, in its own transaction. A false result or any exception gives
	 * FailSkipNext.
	 */
	protected StatusCode reserveLastSyncedRevision(final String clientId, final String lastSyncedRevision)
	{
		final IDmSyncClientContentsCproxy p = getContentsProxy();
		
		Callable<Void> c = new Callable<Void>()
		{
			@Override
			public Void call() throws Exception {
				// set initial last synced revision.
				boolean ret = p.setLastSyncedRevision(clientId, lastSyncedRevision);
				if (ret == false)
				{
					throw new CmException();
				}
				
				return null;
			}
		};
		
		try
		{
			p.executeTrans(c);
		}
		catch (Exception e)
		{
			// trans failed.
			// skip this entity.
			return StatusCode.FailSkipNext;
		}
		
		return StatusCode.Success;
	}
	
	/**
	 * Two lookups: clientId to server id through the proxy, then server id to resource id through
	 * the utility. Null means no server id has been recorded for this client.
	 */
	protected String getResourceIdFromClientId(String clientId)
	{
		IDmSyncClientContentsCproxy p = getContentsProxy();
		String serverId = p.getServerId(clientId);
		if (serverId == null)
		{
			return null;
		}
		
		DmDigitalCabinetAccessUtils accessUtils = getAccessUtils();
		return accessUtils.getResourceIdFromServerId(serverId);
	}
	
	/**
	 * The download call sits outside the try, so an exception there is not caught here and goes
	 * back to the caller. Only a present, existing contents file goes on to the temporary copy and
	 * the transaction.
	 */
	protected StatusCode downloadNew(final String clientId, final String resourceId)
	{
		final IDmSyncClientContentsCproxy p = getContentsProxy();
		final DmDigitalCabinetAccessUtils utils = getAccessUtils();
		
		StatusCode code;
		
		// download from server
		final DmDigitalCabinetAccessUtils.ContentsBean bean = utils.downloadFromServer(resourceId, true);
		// Each of the three conditions counts as a failed download, including a bean that came
		// back but whose file is missing on disk.
		if (bean == null || bean.contentsFile == null || bean.contentsFile.exists() == false)
		{
			// download failed. try next.
			code = StatusCode.FailSkipNext;
		}
		else
		{
			// download succeeded.
			try
			{
				// save contents file to temporary.
				File savedPath = p.writeContentsFilePathToTemporary(clientId, bean.contentsFile);
				// The file must be copied to the temporary area before the transaction, because
				// the callable's last step moves that temporary copy into storage.
				if (savedPath == null || savedPath.exists() == false)
				{
					// save to temporary failed.;
					return StatusCode.FailSkipNext;
				}
				
	        	// Beanの内容を使って、メタ情報をクライアント非同期データとして保存する。
				//   新規なので、全てのメタ情報をサーバーのデータと上書きします。
				//   非同期フレームワークのインターフェースで設定を行います。
				//   新規登録の場合は、メタデータ設定後、直ちにサーバーのデータIDを設定します。
				//   また、非同期基盤にコンテンツを登録します。
				
				Callable<Void> c = new Callable<Void>()
				{
					@Override
					public Void call() throws Exception {
						boolean metaret = p.putSyncInfoMetaData(clientId, bean.deadProps);
						if (metaret == false)
						{
							//メタデータの登録に失敗しました。
							throw new CmException();
						}
						
						//データIDを直ちに設定する。
						String serverId = utils.getServerIdForResourceId(resourceId);
						boolean setServerIdRet = p.setServerId(serverId, clientId);
						if (setServerIdRet == false)
						{
							//データIDの設定に失敗しました。
							throw new CmException();
						}
			
						//コンテンツをstorageに上書きします。
						p.saveTemporaryToStorage(clientId);
						
						// finished
						return null;
					}
				};
				
				p.executeTrans(c);
			}
			catch (Exception e)
			{
				// trans failed.
				// skip this entity.
				return StatusCode.FailSkipNext;
			}
			
			code = StatusCode.Success;
		}
		
		return code;
	}
	
	/**
	 * The code path, including the server id write, is the same as downloadNew line for line, so a
	 * change to one usually belongs in both.
	 */
	protected StatusCode downloadUpdate(final String clientId, final String resourceId)
	{
		final IDmSyncClientContentsCproxy p = getContentsProxy();
		final DmDigitalCabinetAccessUtils utils = getAccessUtils();
		
		StatusCode code;
		
		// download from server
		final DmDigitalCabinetAccessUtils.ContentsBean bean = utils.downloadFromServer(resourceId, true);
		if (bean == null || bean.contentsFile == null || bean.contentsFile.exists() == false)
		{
			// download failed. try next.
			code = StatusCode.FailSkipNext;
		}
		else
		{
			// download succeeded.
			try
			{
				// save contents file to temporary.
				File savedPath = p.writeContentsFilePathToTemporary(clientId, bean.contentsFile);
				if (savedPath == null || savedPath.exists() == false)
				{
					// save to temporary failed.;
					return StatusCode.FailSkipNext;
				}
				
	        	// Beanの内容を使って、メタ情報をクライアント非同期データとして保存する。
				//   非同期フレームワークのインターフェースで設定を行います。
				//   また、非同期基盤にコンテンツを登録します。
				
				Callable<Void> c = new Callable<Void>()
				{
					@Override
					public Void call() throws Exception {
						boolean metaret = p.putSyncInfoMetaData(clientId, bean.deadProps);
						if (metaret == false)
						{
							//メタデータの登録に失敗しました。
							throw new CmException();
						}
						
						//データIDを直ちに設定する。
						String serverId = utils.getServerIdForResourceId(resourceId);
						boolean setServerIdRet = p.setServerId(serverId, clientId);
						if (setServerIdRet == false)
						{
							//データIDの設定に失敗しました。
							throw new CmException();
						}
			
						//コンテンツをstorageに上書きします。
						p.saveTemporaryToStorage(clientId);
						
						// finished
						return null;
					}
				};
				
				p.executeTrans(c);
			}
			catch (Exception e)
			{
				// trans failed.
				// skip this entity.
				return StatusCode.FailSkipNext;
			}
			
			code = StatusCode.Success;
		}
		
		return code;
	}
	
	/**
	 * Content is uploaded to a temporary server resource and moved onto resourceId. Only after
	 * that move succeeds are the server id and revision written locally in one transaction, so a
	 * failed upload leaves the local state unchanged.
	 */
	protected StatusCode uploadNew(final String clientId, final String resourceId, final String lastSyncedRevision)
	{
		final IDmSyncClientContentsCproxy p = getContentsProxy();
		final DmDigitalCabinetAccessUtils utils = getAccessUtils();
		
		StatusCode code;
		
		// get resourceId
		if (resourceId == null)
		{
			// failed.
			code = StatusCode.FailSkipNext;
		}
		else
		{
			// succeeded. now upload
			
			try
			{
				// get contents file path
		
				File contentsFilePath = p.getContentsFilePathFromStorage(clientId);
				if (contentsFilePath == null || contentsFilePath.exists() == false)
				{
					// failed. skip.
					return StatusCode.FailSkipNext;
				}
				
				// コンテンツ情報を集めます。
				
				//リソースIDからデータIDを生成します。
				final String serverId = utils.getServerIdForResourceId(resourceId);

				// The local metadata map is changed in place with the two sync keys; a null map
				// throws NullPointerException, which the catch below turns into FailSkipNext.
				HashMap<String, String> props = p.getSyncInfoMetaData(clientId);
				props.put("lastSyncedRevision", lastSyncedRevision);
				props.put("serverId", serverId);

				DmDigitalCabinetAccessUtils.ContentsBean bean = new DmDigitalCabinetAccessUtils.ContentsBean();
				bean.deadProps = props;
				bean.contentsFile = contentsFilePath;

				// The upload goes to a temporary resource so that the real resourceId is replaced
				// only by the move below.
				String tempResourceId = utils.uploadToServer(bean);
				if (tempResourceId == null)
				{
					CmLog.error("temporary recourceId generate failed.");
					throw new CmException();
				}
				
				// When the move fails, the temporary resource is deleted and the entity is skipped
				// before any local write.
				boolean moveRet = utils.moveServerResource(tempResourceId, resourceId);
				if (moveRet == false)
				{
					CmLog.error("server commit failed.from:%s to: %s", tempResourceId, resourceId);
					// commit failed. try delete from server.
					utils.deleteFromServer(tempResourceId);
					return StatusCode.FailSkipNext;
				}
				
				Callable<Void> c = new Callable<Void>()
				{
					@Override
					public Void call() throws Exception {
						//データIDをDBトランザクション内で直ちに設定する。
						boolean tranRet = p.setServerId(serverId, clientId);
						if (tranRet == false)
						{
							//データIDの設定に失敗しました。
							throw new CmException();
						}
					
						//ローカルデータのlastSyncedRevisionをアップロードしたデータと同じにします。
						tranRet = p.setLastSyncedRevision(clientId, lastSyncedRevision);
						if (tranRet == false)
						{
							throw new CmException();
						}
						
						// finished
						return null;
					}
				};
				
				p.executeTrans(c);
			}
			catch (Exception e)
			{
				// trans failed.
				// skip this entity.
				return StatusCode.FailSkipNext;
			}
			
			// finished
			code = StatusCode.Success;
		}
		
		return code;
	}
	
	/**
	 * Same upload, temporary resource and move sequence as uploadNew. The difference is that only
	 * lastSyncedRevision is added to the properties and only the revision is written locally.
	 */
	protected StatusCode uploadUpdate(final String clientId, final String resourceId, final String lastSyncedRevision)
	{
		final IDmSyncClientContentsCproxy p = getContentsProxy();
		final DmDigitalCabinetAccessUtils utils = getAccessUtils();
		
		StatusCode code;
		
		// get resourceId
		if (resourceId == null)
		{
			// failed.
			code = StatusCode.FailSkipNext;
		}
		else
		{
			// succeeded. now upload
			
			try
			{
				// get contents file path
				File contentsFilePath = p.getContentsFilePathFromStorage(clientId);
				if (contentsFilePath == null || contentsFilePath.exists() == false)
				{
					// failed. skip.
					return StatusCode.FailSkipNext;
				}
				
				// コンテンツ情報を集めます。

				HashMap<String, String> props = p.getSyncInfoMetaData(clientId);
				props.put("lastSyncedRevision", lastSyncedRevision);
				
				DmDigitalCabinetAccessUtils.ContentsBean bean = new DmDigitalCabinetAccessUtils.ContentsBean();
				bean.deadProps = props;
				bean.contentsFile = contentsFilePath;

				String tempResourceId = utils.uploadToServer(bean);
				if (tempResourceId == null)
				{
					CmLog.error("temporary recourceId generate failed.");
					throw new CmException();
				}
				
				boolean moveRet = utils.moveServerResource(tempResourceId, resourceId);
				if (moveRet == false)
				{
					CmLog.error("server commit failed.from:%s to: %s", tempResourceId, resourceId);
					// commit failed. try delete from server.
					utils.deleteFromServer(tempResourceId);
					return StatusCode.FailSkipNext;
				}
				
				Callable<Void> c = new Callable<Void>()
				{
					@Override
					public Void call() throws Exception {
						boolean ret = p.setLastSyncedRevision(clientId, lastSyncedRevision);
						if (ret == false)
						{
							throw new CmException();
						}
						
						// finished
						return null;
					}
				};
				
				p.executeTrans(c);
			}
			catch (Exception e)
			{
				// trans failed.
				// skip this entity.
				return StatusCode.FailSkipNext;
			}
			
			code = StatusCode.Success;
		}
		
		return code;
	}
	
	/**
	 * Only the server resource is deleted; nothing in the local store is changed here. An
	 * exception from deleteFromServer is not caught and goes back to the caller.
	 */
	protected StatusCode uploadDelete(String clientId, String resourceId)
	{
		IDmSyncClientContentsCproxy p = getContentsProxy();
		DmDigitalCabinetAccessUtils utils = getAccessUtils();
		
		StatusCode code;
		
		// get resourceId
		if (resourceId == null)
		{
			// failed.
			code = StatusCode.FailSkipNext;
		}
		else
		{
			// resourceId is valid. try delete on server.
			if (utils.deleteFromServer(resourceId) == false)
			{
				// delete failed. skip.
				code = StatusCode.FailSkipNext;
			}
			else
			{
				// finished.
				code = StatusCode.Success;
			}
		}
		
		return code;
	}
	
	/**
	 * The entity id is the service key that the framework base class provides.
	 */
	protected String getEntityId()
	{
		return getServiceKey();
	}
	
	/**
	 * Delegates to the process-wide CmLocalIdManager singleton and returns its result;
	 * unlockClientId releases through the same singleton.
	 */
	protected boolean lockClientId(String clientId)
	{
		return CmLocalIdManager.getInstance().lockId(clientId);
	}
	
	protected void unlockClientId(String clientId)
	{
		CmLocalIdManager.getInstance().unlockId(clientId);
	}
}

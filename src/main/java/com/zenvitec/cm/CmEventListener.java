package com.zenvitec.cm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
  イベントリスナを実装するクラスです。
  <p>
  イベントリスナと複数のイベントディスパッチャを保持する仕組みです。
  <p>
  リスナを追加する場合、キーと ICmEventHandler オブジェクトのペアで登録します。 
  <p>
  リスナの削除は、 add において指定したキーで削除することが出来ます。
  <p>
  一つのキーは一つの ICmEventHandler オブジェクトのみ保持することができます。
  <p>
  ICmEventHandler オブジェクト自体をキーとすることで、同一の ICmEventHandler オブジェクトを
  重複して登録することを回避する用途で使用されることが多くあります。
  <pre><code>
  event.add( handler, handler);
  </code></pre>
  <p>
  '<code><b>fire</b></code>' の実行中に '<code><b>add</b></code>' や '<code><b>remove</b></code>' しても
   一回の '<code><b>fire</b></code>' には影響を及ぼしません。
  
 */
public class CmEventListener<T> {
	
//---------------------------------------------------------------------------
	

	/** リスナを登録する map */
	protected Map<Object, ICmEventHandler<T>> _map;
	
	/** fire 実行中フラグ */
	protected boolean					_firing;
	
	/** 予約編集用 arraylist( key, handler, key, handler, ... ） */
	protected ArrayList<Object>			_reserved;

	
//---------------------------------------------------------------------------
	
	/**
	  デフォルトコンストラクタ
	 */
	public CmEventListener() {
		
		super();
		
		_map		= null;
		_firing		= false;
		_reserved	= null;
	}
	
	
//---------------------------------------------------------------------------
	

	/**
	  イベントリスナを追加します。
	  
	  @param key	指定したキー。'<code><b>add</b></code>' でこのキーを指定した場合 '<code><b>remove</b></code>' 
	  		でもこのキーを指定します。
	  
	  @param f	{@link com.zenvitec.cm.ICmEventHandler 指定のイベントハンドラ}。
	 */
	public void add( Object key, ICmEventHandler<T> f) {
		// Every mutation of _map and _reserved happens under this lock, so add, remove and fire
		// never interleave on one instance.
		synchronized ( this) {
			if( f != null) {
				// While fire iterates _map, a direct put would break the running iteration, so the
				// pair is queued in _reserved and applied when fire ends.
				if( !_firing) {
					if ( _map == null) {
						_map = new HashMap<Object, ICmEventHandler<T>>();
					}
					_map.put( key, f);
				}
				else {
					if( _reserved == null) {
						_reserved = new ArrayList<Object>();
					}
					// Entries are stored as flat pairs, key then handler, so _reserved always has
					// an even size.
					_reserved.add( key);
					_reserved.add( f);
				}
			}
		}
	}
	
	
//---------------------------------------------------------------------------
	
	/**
	  イベントリスナを追加します。
	  
	  @param f	{@link com.zenvitec.cm.ICmEventHandler 指定のイベントハンドラ}。
	 */
	public void add( ICmEventHandler<T> f) {
		
		// Using the handler as its own key makes a second add of the same handler replace the
		// first instead of registering it twice.
		add( f, f);
	}
	
	
//---------------------------------------------------------------------------
	
	/**
	  イベントリスナを削除します。
	  
	  @param key	'<code><b>add</b></code>' でこのキーを指定した場合 '<code><b>remove</b></code>' 
			でもこのキーを指定します。
	 */
	public void remove( Object key) {
		synchronized ( this) {
			if ( key != null) {
				// A remove during fire is queued as a key with a null handler, which fire reads as
				// a removal.
				if( !_firing) {
					if ( _map != null) {
						_map.remove( key);
						
						if( _map.isEmpty()) {
							// An empty map is dropped to null, so fire and isEmpty treat "never
							// added" and "all removed" the same way.
							_map = null;
						}
					}
				}
				else {
					if( _reserved == null) {
						_reserved = new ArrayList<Object>();
					}
					_reserved.add( key);
					_reserved.add( null);
				}
			}
		}
	}
	
	
//---------------------------------------------------------------------------
	
	/**
	  全てのイベントリスナを削除します。
	 */
	public void removeAll() {
		synchronized ( this) {
			// During fire the map is still being iterated, so every current key is queued as a
			// removal instead, replacing any edits queued earlier in that fire.
			if( _firing) {
				if( _reserved == null) {
					_reserved = new ArrayList<Object>();
				}
				else {
					_reserved.clear();
				}
				if( _map != null) {
					for( Object key : _map.keySet()) {
						_reserved.add( key);
						_reserved.add( null);
					}
				}
				return;
			}
			
			if( _map != null) {
				_map.clear();
				_map = null;
			}
			// Pending edits queued during a fire are also discarded, so nothing is re-added when
			// that fire finishes.
			if( _reserved != null) {
				_reserved.clear();
				_reserved = null;
			}
		}
	}

	
//---------------------------------------------------------------------------
	
	/**
	  リスナが存在しないかどうかチェックします。
	 */
	public boolean isEmpty() {
		synchronized ( this) {
			return( _map == null || _map.isEmpty());
		}
	}
	
	
//---------------------------------------------------------------------------
	
	/**
	  イベントを発行します。 

	  @param	arg 任意の引数。各リスナ毎にイベント引数としてそのまま渡します。
	 */
	public void fire( T arg) {
		synchronized ( this) {
			// With no map, nothing is fired and pending edits are left in _reserved.
			if( _map != null) {
				_firing = true;
				try {
					Iterator<ICmEventHandler<T>>	itr = this._map.values().iterator();
					while( itr.hasNext()) {
						ICmEventHandler<T> f = itr.next();
						f.invoke( arg);
					}
				} finally {
					// The flag is cleared in finally so a handler that throws does not leave the
					// listener stuck queuing every later add and remove.
					_firing = false;
	
					if( _reserved != null) {
						int			ci;
						int			i;
						Object		key;
						ICmEventHandler<T>	f;
						
						ci = _reserved.size();
						// Queued edits are replayed in arrival order, so add(k) then remove(k)
						// during one fire ends with k removed.
						for( i = 0; i < ci; i+=2) {
							key = _reserved.get( i);
							f = (ICmEventHandler<T>)_reserved.get( i + 1);
							if( f != null) {
								_map.put( key, f);
							}
							else {
								_map.remove( key);
							}
						}
						
						if( _map.isEmpty()) {
							_map = null;
						}
						
						_reserved.clear();
						_reserved = null;
					}
				}
			}
		}
	}
}

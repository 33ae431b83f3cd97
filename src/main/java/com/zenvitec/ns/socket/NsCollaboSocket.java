/*
 * Runs a line-oriented TCP client that can use TLS and can tunnel through the system HTTP proxy;
 * it sends tab-separated command packets and hands parsed replies to an INsCollaboSocketHandler.
 * connect opens the socket and starts a receive thread. postCommand and its wrappers write from
 * caller threads under m_sendLock. The receive thread alone parses input, tracks binary payloads
 * and clears m_proxyConnecting once the proxy accepts the tunnel. A timer closes the connection
 * after three idle minutes, and close is reached from disconnect, the timer, failed writes and the
 * receive thread's exit, so the handler should be set before connect.
 */
package com.zenvitec.ns.socket;

import android.annotation.SuppressLint;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.ByteData;
import com.zenvitec.ns.service.NsCollaboServiceException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class NsCollaboSocket {
	/**
	 * Separates the key:value tokens of a command and the fields of an HTTP status line.
	 */
	private static Pattern s_regexKey = Pattern.compile(" ");
	/**
	 * Used with limit 2, so a token splits at its first colon only and values may contain colons.
	 */
	private static Pattern s_regexValue = Pattern.compile(":");
	/**
	 * Splits a received line into booth id, packet number and command text.
	 */
	private static Pattern s_regexPacket = Pattern.compile("\t");
	/**
	 * Static, so it guards the packet counter shared by every instance.
	 */
	private static final Object m_lockObject = new Object();
	/**
	 * Incremented before use, so the first packet number is C1.
	 */
	static long s_sendPacketNo=0;

	INsCollaboSocketHandler m_handler = null;
	
	Socket m_socket = null;
	BufferedOutputStream m_oWriter = null;
	BufferedInputStream m_iReader = null;
	
	/**
	 * Keeps a header and its binary payload from interleaving with another thread's packet.
	 */
	final Object m_sendLock = new Object();
	/**
	 * Set by the logout command; afterwards postCommand refuses everything except logout.
	 */
	boolean m_sendStopFlag = false;
	
	/**
	 * Time of the last received data, compared by the idle timer thread.
	 */
	private long mConnectingCheckTick;
	Timer m_connectingCheckTimer;
	/**
	 * True from connect until the proxy answers CONNECT with a 2xx status; postCommand waits while
	 * it is set.
	 */
	boolean m_proxyConnecting = false;
	boolean m_withSSL = false;
	/**
	 * Real destination, kept so TLS can be layered over the proxy tunnel later.
	 */
	String m_targetHost = null;
	int m_targetPort = 0;
	
	public NsCollaboSocket(){
		m_proxyConnecting = false;
		m_withSSL = false;
	}
	
	public void setHandler(INsCollaboSocketHandler handle){
		m_handler = handle;
	}
	
	/**
	 * Bytes after the last complete line, carried into the next read.
	 */
	ByteData m_bufData = new ByteData();
	/**
	 * Payload bytes still expected for a PostData packet announced with binary:N; zero means line
	 * mode.
	 */
	int m_binaryModeRequiredSize = 0;
	ByteData m_binaryModeData = null;
	Map<String,Object> m_binaryModeParamDic = null;
	String m_binaryModeBoothId = null;
	String m_binaryModePacketNo = null;
	
	/**
	 * Marks now as the last activity and creates the timer once per connection. The timer checks
	 * every 30 seconds and calls onConnectingCheckTimer when more than 180 seconds have passed.
	 * With no data at all, the 180-second check is not past the limit, so the 210-second check
	 * closes.
	 */
	private void resetConnectingCheckTimer() {
		mConnectingCheckTick = System.currentTimeMillis();
		if(m_connectingCheckTimer == null){
			m_connectingCheckTimer = new Timer();
			m_connectingCheckTimer.scheduleAtFixedRate( new TimerTask(){
				@Override
				public void run() {
					long tick = System.currentTimeMillis();
					if( tick - mConnectingCheckTick > ( 180 * 1000 )){
						onConnectingCheckTimer();
						mConnectingCheckTick = tick;
					}
				}
			}, 1000 * 30, 1000 * 30 );	
		}
	}
	
	/**
	 * Returns once the socket is open, without waiting for a server reply. An open failure closes
	 * quietly and throws NsCollaboServiceException. A failed CONNECT write closes with the close
	 * event.
	 */
	@SuppressLint("DefaultLocale")
	public void connect(String host_, int port_,boolean withSSL_) {
		boolean proxyEnable = false;
		String host = host_;
		int port = port_;
		
		m_proxyConnecting = false;
		m_withSSL = withSSL_;
		m_targetHost = host_;
		m_targetPort = port_;
		
		try {
			// A DIRECT proxy entry has no address, and any exception here falls back to a direct
			// connection.
			List<Proxy> proxyList = ProxySelector.getDefault().select(new URI("http://" + host_));
			if (proxyList != null && proxyList.size() > 0) {
				// Only the first proxy in the list is tried.
				Proxy proxy = proxyList.get(0);
				InetSocketAddress addr = (InetSocketAddress) proxy.address();
				if (addr != null) {
					proxyEnable = true;
					m_proxyConnecting = true;
					host = addr.getHostName();
					port = addr.getPort();
				}
			}
		}catch ( Exception ex ){
		}
		
		try {
			resetConnectingCheckTimer();
			
			// Through a proxy the socket stays plain until the tunnel exists; ReceiveDataAsync
			// adds TLS afterwards.
			if ( withSSL_ && proxyEnable == false ){
				SocketFactory sslFactory = getSSLSocketFactoryForNotValidateCertificateChains();
				if ( sslFactory == null ){
					sslFactory = SSLSocketFactory.getDefault();
				}

				m_socket = sslFactory.createSocket(host,port);
				((SSLSocket)m_socket).startHandshake();
				// A hostname mismatch throws here and ends in the catch below.
				verifyHostname(m_socket, host);
			}
			else {
				m_socket = new Socket();
				m_socket.connect(new InetSocketAddress(host, port));
			}
			
			// Zero makes reads block indefinitely; idleness is detected by the check timer
			// instead.
			m_socket.setSoTimeout(0);
			
			m_oWriter = new BufferedOutputStream( m_socket.getOutputStream() );
			m_iReader = new BufferedInputStream( m_socket.getInputStream() );
			
			// Runs until the stream ends or fails, then closes this socket with the close event.
			new Thread("CollaboSocket-RecvThread") {
				public void run() {
					ReceiveDataAsync();
				}
			}.start();
		}
		catch ( Throwable ex ){
			CmLog.error(ex,"NsCollaboSocket.connect error");
			
			// Releases whatever was opened without notifying the handler, since the caller gets
			// the exception.
			close(false);
			
			throw new NsCollaboServiceException(0,"NsCollaboSocket","cannot connect.",ex);
		}
		
		if ( proxyEnable ) {
			// The request names the real target, not the proxy; the receive thread consumes the
			// reply.
			String addcmd = String.format("CONNECT %s:%d HTTP/1.1\r\n" +
					"Host: %s\r\n\r\n" , host_, port_, host_);
			
			CmLog.debug("[MMJNsCollaboSocket] ProxyConnectCommand : %s", addcmd);
			
			try {
				m_oWriter.write(addcmd.getBytes("UTF-8"));
				m_oWriter.flush();
			} catch (Throwable e) {
				CmLog.error(e, "[NsCollaboSocket] postCommand Failed");
				close(true);
			}
			finally{
				CmLog.debug("[MMJNsCollaboSocket] ProxyConnectCommand : ========================== End.");
			}
		}
	}

	/**
	 * Initialises the context with null key and trust managers, which JSSE replaces with the
	 * installed defaults. Returns null on failure so callers use SSLSocketFactory.getDefault().
	 */
	public SSLSocketFactory getSSLSocketFactoryForNotValidateCertificateChains(){
		SSLSocketFactory factory = null;
		
		try {
			SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, null, new SecureRandom());	
			
			factory = sslContext.getSocketFactory();	
		}
		catch (Throwable e){
			CmLog.error(e,"NsCollaboSocket.getSSLSocketFactoryForNotValidateCertificateChains error");
		}
		
		return factory;
	}
	
	/**
	 * Applies the platform default HostnameVerifier to the handshaked session. On the proxy path
	 * host is the real target.
	 */
	private void verifyHostname(Socket socket, String host) throws SSLPeerUnverifiedException {
		if ( !HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ((SSLSocket)socket).getSession()) ){
			throw new SSLPeerUnverifiedException("hostname mismatch: " + host);
		}
	}
	
	/**
	 * Closing the streams ends the receive loop, whose finally then calls close(true).
	 */
	public void disconnect() {
		close(false);
	}
	
	/**
	 * Synchronized because the receive thread, the timer thread and callers can all reach it.
	 * Released resources are nulled so repeat calls skip them, but each call with isFireEvent_
	 * true notifies the handler again.
	 */
	synchronized void close(boolean isFireEvent_) {
		if ( m_connectingCheckTimer != null ){
			m_connectingCheckTimer.cancel();
			m_connectingCheckTimer = null;
		}
		
		// 現在の通信処理をシャットダウン
		if ( m_socket != null ){
			try {
				// SSLSocket does not support half-close and throws UnsupportedOperationException,
				// so only plain sockets are shut down first.
				if ( m_socket instanceof SSLSocket == false ){
					m_socket.shutdownInput();
					m_socket.shutdownOutput();
				}
			} 
			catch (Exception e) {
				CmLog.error(e,"[NsCollaboSocket] failed to shutdown socket.");
			};
		}
		
		// 現在の通信書き込みを終了
		if ( m_oWriter != null ){
			try {
				m_oWriter.close();
			} 
			catch (Exception e) {
				CmLog.error(e,"[NsCollaboSocket] failed to close stream writer.");
			};
			m_oWriter = null;
		}

		// 現在の通信読み取りを終了
		if ( m_iReader != null ){
			try {
				m_iReader.close();
			} 
			catch (Exception e) {
				CmLog.error(e,"[NsCollaboSocket] failed to close stream reader.");
			};
			m_iReader = null;
		}

		
		if ( m_socket != null ){
			// 現在のソケット通信を終了
			try {
				m_socket.close();	
			} 
			catch (Exception e){
				CmLog.error(e,"[NsCollaboSocket] failed to close socket.");
			}
			
			m_socket = null;
		}
		
		// Clearing the buffer and binary state makes a reconnect parse from scratch;
		// ReceiveDataAsync allocates a new buffer.
		m_bufData = null;
		m_binaryModeRequiredSize = 0;
		m_binaryModeData = null;
		m_binaryModeParamDic = null;
		m_binaryModeBoothId = null;
		m_binaryModePacketNo = null;
		m_proxyConnecting = false;
		m_withSSL = false;
		
		// Only closures the connection itself causes notify the handler: stream end, idle timeout,
		// write failure.
		if ( isFireEvent_ && m_handler != null ){
			m_handler.collaboSocketClose();
		}
	}

	/**
	 * Receive thread body. Each read first finishes any pending binary payload, then handles the
	 * proxy reply, then splits the buffered bytes into newline-terminated packets.
	 */
	private void ReceiveDataAsync(){
		try{
			if ( m_bufData == null ){
				m_bufData = new ByteData();
			}
			
			// Packets and payloads may span chunks, so their state lives in m_bufData and the
			// binary fields.
			byte buf[] = new byte[1024 * 100];
			while (true) {
				int len = m_iReader.read(buf, 0, buf.length);
				// read returns -1 at end of stream; this exit and any exception both reach
				// close(true).
				if ( len <= 0 ){
					CmLog.debug("[Received Socket Data] stream read %d bytes...",len);
					break;
				}
				
				// check no response.
				resetConnectingCheckTimer();
				
				// receiving で点滅の終端処理 (例外処理で描画をキャンセルしないため分離)
				if ( m_handler == null ){
					// With no handler there is nowhere to deliver data, so the connection is
					// closed.
					break;
				}
				// The finally below clears this signal even when parsing throws.
				m_handler.collaboSocketReceivingData(true);
				
				try {
					// いま見ている位置
					int currentIndex = 0;
					
					// 残りのデータサイズ
					int remainDataSize = len;
					
					// 受信したデータを表すバイト列を作る
					if ( currentIndex < remainDataSize ){
						// Bytes at the start of a read complete a payload left over from the
						// previous read. For example, with 300 bytes still needed and 1000 read,
						// 300 go to the payload and 700 go on to line parsing.
						if ( m_binaryModeRequiredSize > 0 ){
							int sz = Math.min(m_binaryModeRequiredSize,remainDataSize);
							if ( sz > 0 ){
								m_binaryModeData.appendBytes( buf, currentIndex, sz );
								currentIndex += sz;
								remainDataSize -= sz;
								m_binaryModeRequiredSize -= sz;
								
								binaryDataComplatedCheck();
							}
						}
					}
					
					// バイナリ受信中に remainDataSize が残っていたらバッファに詰め替え
					if ( remainDataSize > 0 ){
						// Leftover bytes follow any partial line kept from before, and parsing
						// restarts from the buffer start.
						m_bufData.appendBytes( buf, currentIndex, remainDataSize );
						currentIndex = 0;
						remainDataSize = m_bufData.getLength();
					}
					else{
						// The whole read went to the binary payload, so there is nothing to parse.
						continue;
					}
					
					// プロキシ接続のチェック
					if ( m_proxyConnecting ){
						try {
							// Waits for the blank line that ends the proxy's HTTP headers.
							if ( isProxyConnectStream() ){
								String checkString = new String(m_bufData.getByteArray(),0,remainDataSize,"UTF-8");
								// For "HTTP/1.1 200 Connection established" keys[1] is "200",
								// which lies within 200..299 and is accepted.
								String keys[] = s_regexKey.split(checkString, 3);
								if ( keys != null && keys.length >= 3 ){
									String result_str = keys[1];
									int result_code = Integer.parseInt(result_str);
									if ( result_code >= 200 && result_code <= 299 ){
										if ( m_withSSL ){
											SSLSocketFactory sslFactory = getSSLSocketFactoryForNotValidateCertificateChains();
											if ( sslFactory == null ){
												sslFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
											}
										
											// autoClose true means closing the TLS socket also
											// closes the tunnel beneath it.
											m_socket = sslFactory.createSocket(m_socket,m_targetHost,m_targetPort,true );
											((SSLSocket)m_socket).startHandshake();
											verifyHostname(m_socket, m_targetHost);
											
											// Replacing the streams sends later writes and this
											// loop's next read through TLS.
											m_oWriter = new BufferedOutputStream( m_socket.getOutputStream() );
											m_iReader = new BufferedInputStream( m_socket.getInputStream() );
										}
										
										// Releases postCommand calls waiting for the tunnel.
										m_proxyConnecting = false;
										
									}
								}
							}
						}
						catch (Exception ex2) {
							CmLog.error(ex2,"Exception check proxy");
						}
						
						// まだプロキシ接続待ちの場合は後続処理を行わない
						if ( m_proxyConnecting ){
							// A status outside 2xx, or a failed handshake or verification, leaves
							// the flag set, so the loop ends and the socket closes.
							break;
						}
					}
					
					// データを先頭から改行区切りで読み取る
					byte p[] = m_bufData.getByteArray();
					int head = 0;
					for ( int i = 0; i < remainDataSize ; i++ ) {
						if ( m_handler == null ){
							CmLog.debug("[Received Socket Data] m_handle = nil ....");
							break;
						}

						// 終端の場合は引き続き \n 待ち
						if(p[i] == '\n') {
							int cr = 0;
							// A CR before the LF is dropped: for "abc" plus CR LF, i is 4 and the
							// string takes 4 - 0 - 1 = 3 bytes.
							if( i > 0 && p[i - 1] == '\r' ) cr = 1;
					
							// 先頭から改行までのデータを UTF-8 文字列化
							String parsedData = new String(p, head, i - head - cr, "UTF-8");

							// 改行までを処理したので読み取り位置を進める
							head = i + 1;
							
							// パケットデータを tab 区切りで確認
							//（つまり bid \t packetNO \t cmd ....)
							String packetParts[] = s_regexPacket.split(parsedData,3); 
							// Limit 3 keeps later tabs inside the command; empty lines also land
							// here and are skipped.
							if ( packetParts.length < 3 ) {
								CmLog.debug("\n[Packet Data] =================\n%s\nsize : %d\n-------------------------------",
									parsedData.substring(0, Math.min(parsedData.length(),300)),parsedData.length());
								
								CmLog.debug("SKIP : unknown format...");
							}
							else {
								// パケットデータのコマンド部分をパースしてデータ辞書を作る
								
								Map<String,Object> paramDic = parseParameter(packetParts[2]);								
								// binary counts only for PostData; a missing or unparsable value
								// becomes -1.
								int binarySize = CmUtils.toInt(paramDic.get("binary"),-1);
								
								Object cmd = paramDic.get("cmd");
								if ( binarySize > 0 && cmd != null && cmd.equals("PostData") ){
									m_binaryModeRequiredSize = binarySize;
									m_binaryModeData = new ByteData();
									m_binaryModeParamDic = paramDic;
									m_binaryModeBoothId = packetParts[0];
									m_binaryModePacketNo = packetParts[1];
									
									// The payload starts right after the header's newline. For
									// example, binary:500 with 200 bytes left takes 200 and leaves
									// 300 for later reads.
									int sz = Math.min(m_binaryModeRequiredSize,remainDataSize-head);
									if ( sz > 0 ){
										m_binaryModeData.appendBytes( m_bufData.getByteArray(), head, sz );
										m_binaryModeRequiredSize -= sz;
										
										binaryDataComplatedCheck();
										
										// Jumps past the consumed payload so its bytes are never
										// scanned for newlines.
										i = i + sz;
										head = i + 1;
									}
								}
								else {	
									// 受信データをもとに処理
									receivedData(paramDic,packetParts[0],packetParts[1]);
								}
							}
						}
					}
					
					// The incomplete tail after the last newline moves to a fresh buffer so the
					// next read continues that line.
					ByteData newData = new ByteData();
					if ( head < remainDataSize ){
						newData.appendBytes( m_bufData.getByteArray(), head, remainDataSize - head );
					}
					
					m_bufData = newData;
				}
				finally {
					// receivedでの点滅の終端処理
					if (m_handler != null) {
						m_handler.collaboSocketReceivingData(false);	
					}
				}
			}
		}
		catch ( Throwable ex ){
			CmLog.error(ex,"[ReceiveDataAsync] Exception");
		}
		finally {
			CmLog.debug("[ReceiveDataAsync] Exit");
			m_bufData = null;
			close(true);
		}
	}
	
	/**
	 * Once the payload is complete, delivers the pending PostData with its bytes under the key
	 * binaryData, then returns to line mode.
	 */
	void binaryDataComplatedCheck(){
		if ( m_binaryModeRequiredSize <= 0 ){
			m_binaryModeParamDic.put("binaryData", m_binaryModeData);
			receivedData(m_binaryModeParamDic,m_binaryModeBoothId,m_binaryModePacketNo);
			
			m_binaryModeRequiredSize = 0;
			m_binaryModeData = null;
			m_binaryModeParamDic = null;
			m_binaryModeBoothId = null;
			m_binaryModePacketNo = null;
		}
	}
	
	/**
	 * The booth id field is passed as the handler's senderDeviceId argument.
	 */
	void receivedData(Map<String,Object> paramDic_,String boothId_,String packetNo_){
		if ( m_handler != null ){
			m_handler.collaboSocketReceivedData(paramDic_,boothId_,packetNo_);
		}
	}
	
	// cmdの区切りはspaceだけ許可する
	private Map<String,Object> parseParameter( String string ){
		
		Map<String,Object> valDic = new HashMap<String, Object>();
		// Tokens that are empty or have no colon are skipped. For example, "cmd:PostData a:
		// data:x:y" gives cmd=PostData, a with an empty value, and data=x:y.
		String[] parameters = s_regexKey.split(string,0);
		for (String param : parameters) {
			String[] set = s_regexValue.split(param,2);
			if ( set.length < 2 ) {
				CmLog.debug("SKIP : no value...");
				continue;
			}

			// A repeated key keeps its last value.
			valDic.put(set[0],set[1]);
		}
		
		return valDic;
	}

	/**
	 * Closes with the event so the handler learns of the idle drop.
	 */
	void onConnectingCheckTimer(){
		CmLog.debug("[NsCollaboSocket] no response from a server during %d. ",30);
		close(true);
	}
	
	/**
	 * Numbers packets C1, C2, ... across all instances of this class.
	 */
	@SuppressLint("DefaultLocale")
	String sendPacketNo(){
		synchronized(m_lockObject){
			return String.format("C%d", ++s_sendPacketNo);
		}	
	}
	
	String postCommand(String boothID_,String command_){
		return postCommand(boothID_,command_,null,false);
	}
	
	String postCommand(String boothID_,String command_,byte[] binaryData_){
		return postCommand(boothID_,command_,binaryData_,false);
	}
	
	/**
	 * Writes LF, booth id, TAB, packet number, TAB and the command, then any raw payload. Returns
	 * the packet number, or null when the command is empty, logout has stopped sending or no
	 * writer exists. A write failure closes with the event but still returns the number.
	 */
	String postCommand(String boothID_,String command_,byte[] binaryData_, boolean isLogoutCmd_){
		String packetNo = null;
		if ( command_.length() == 0 ) return packetNo;
		if ( (m_sendStopFlag && !isLogoutCmd_) || m_oWriter == null ){
			CmLog.debug("[MMJNsCollaboSocket] write canceld...");
			return packetNo;
		}
		
		if(m_proxyConnecting) {
			// Polls every 100 ms until the receive thread clears the flag; close also clears it,
			// which ends the wait.
			while(m_proxyConnecting) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					continue;
				}
			}
		}
		
		packetNo = sendPacketNo();
		String boothID = boothID_;
		
		// The leading LF ends any previous line at the receiver. For example, booth "*" and number
		// C3 give LF * TAB C3 TAB followed by the command.
		String wrkcmd = String.format("\n%s\t%s\t%s",boothID,packetNo,command_);
		
		//send data
		synchronized(m_sendLock){
			if (m_handler != null) {
				m_handler.collaboSocketSendingData(true);
			}

			try {
				
					m_oWriter.write(wrkcmd.getBytes("UTF-8"));
					
					// Raw bytes directly follow the line announcing binary:N, which is how
					// ReceiveDataAsync reads them.
					if ( binaryData_ != null ){
						m_oWriter.write(binaryData_);
					}
					
					m_oWriter.flush();
			} catch (Throwable e) {
				CmLog.error(e,"[NsCollaboSocket] postCommand Failed");
				close(true);
			}
			finally{
				if (m_handler != null) {
					m_handler.collaboSocketSendingData(false);
				}
			}
		}
		return packetNo;
	}
	
	public String postCommandLoginWithRoomId( String roomId_,
			String deviceId_,String sessionId_,String nickName_ ){
		
		// Room-level commands use "*" as the booth id.
		String cmd = String.format("cmd:LoginRoom rid:%s did:%s sid:%s name:%s\n",roomId_,deviceId_,sessionId_,nickName_);
		return postCommand("*",cmd);
	}
	
	public String postCommandLogoutWithRoomId( String roomId_ ){
		// Set before sending so no other command can follow the logout.
		m_sendStopFlag = true;
		
		String command = String.format("cmd:LogoutRoom rid:%s\n", roomId_);
		return postCommand("*",command,null,true);
	}
	
	@SuppressLint("DefaultLocale")
	public String postCommandDirection(String direction_,String boothId_,boolean loop,boolean save,String rsize_ ){
		// direction_ must contain no spaces or newlines, since the receiver splits tokens on
		// spaces and lines on LF.
		String cmd = String.format("cmd:PostData loop:%d save:%d rsize:%s a: data:%s z:\n",
				loop ? 1 : 0,save ? 1 : 0,rsize_,direction_);
		
		return postCommand(boothId_,cmd);
	}
	
	@SuppressLint("DefaultLocale")
	public String postCommandDirectionBinary(byte[] direction_,String boothId_,boolean loop,boolean save,String rsize_ ){
		// binary:N announces the payload length written right after this line.
		String cmd = String.format("cmd:PostData loop:%d save:%d rsize:%s binary:%d\n",
				loop ? 1 : 0,save ? 1 : 0,rsize_,direction_.length);
		
		return postCommand(boothId_,cmd,direction_);
	}
	
	@SuppressLint("DefaultLocale")
	public String postCommandAttachBooth( String boothId_,long lastSeqNo_ ){
		String cmd = String.format("cmd:AttachBooth bid:%s last:%d\n",boothId_, lastSeqNo_);
		return postCommand("*",cmd);
	}
	
	public String postCommandDetachBooth( String boothId_ ){
		String cmd = String.format("cmd:DetachBooth bid:%s\n",boothId_ );
		return postCommand("*",cmd);
	}
	
	public String postCommandAddNotifyBoothUpdated(Map<String,Long> notifyBoothIdDic_){
		// Joins id=seq pairs with commas, e.g. b1=5,b2=7 in map order. An empty map sends nothing
		// and returns null.
		String bidSeqStr = "";
		for ( String notifyBoothId_ : notifyBoothIdDic_.keySet() ) {
			if (bidSeqStr.length() > 0) {
				bidSeqStr += ",";
			}
			
			long pageBoothSeqNo = notifyBoothIdDic_.get(notifyBoothId_);
			bidSeqStr += String.format("%s=%d", notifyBoothId_, pageBoothSeqNo);
		}
		
		if ( bidSeqStr.length() == 0 ) return null;
		
		String cmd = String.format("cmd:AddNotifyBoothUpdated bidseq:%s\n",bidSeqStr);
		return postCommand("*",cmd);
	}
	
	public String postCommandChangeMode(String key_,String value_){
		String cmd = String.format("cmd:ChangeMode key:%s value:%s\n",key_,value_);
		return postCommand("*",cmd);
	}
	
	public String postCommandChangeProperty(String key_,String value_){
		String cmd = String.format("cmd:ChangeProperty key:%s value:%s\n",key_,value_);
		return postCommand("*",cmd);
	}
	
	public String postCommandPingResult(){
		String cmd = String.format("cmd:PingResult\n");
		return postCommand("*",cmd);
	}
	
	/**
	 * Scans the buffered bytes for CR LF CR LF, the end of HTTP headers.
	 */
	boolean isProxyConnectStream(){
		boolean bRet = false;
		int remainDataSize = m_bufData.getLength();
		byte charData[] = m_bufData.getByteArray();
		int offset = 0;
		try{
			while(offset < remainDataSize){
				if( checkChar(charData[offset],'\r') && offset + 1 < remainDataSize ){
					if( checkChar(charData[offset + 1],'\n') && offset + 2 < remainDataSize ){
						if( checkChar(charData[offset + 2],'\r') && offset + 3 < remainDataSize ){
							if( checkChar(charData[offset + 3],'\n') ){
								bRet = true;
								break;
							}
						}
					}
				}
				offset++;
			}
		}
		catch(Exception ex){
			
		}
		return bRet;
	}
	
	/**
	 * Compares a byte with a character code; this holds for ASCII characters.
	 */
	boolean checkChar(byte charData,int num){
		boolean bRet = false;
		if(charData == num){
			bRet = true;
		}
		return bRet;
	}
}

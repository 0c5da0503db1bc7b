/*
 * Keeps one chat user connected to a RabbitMQ topic exchange and carries chat messages both ways
 * over it, with HTTP requests as a second path. connect sets the user ID and starts a background
 * loop that builds the connection and the user's own queue. On each pass the loop marks overdue
 * sends as failed, publishes at most one queued item and waits up to 3 s for one delivery.
 * receiveMsg splits each delivery into typed messages, stores them and hands them to the
 * registered listeners. Connection state (isConnectServer, b_shutdown) is shared by the loop,
 * caller threads and broker shutdown callbacks. notifyForConnectFailure clears that state and
 * starts an HTTP poll for missed messages that runs until the loop reconnects.
 */
package com.minetia.minni.chat.manager;

import android.text.TextUtils;
import android.util.Log;

import com.minetia.core.http.BasicResponse;
import com.minetia.core.http.HttpUtil;
import com.minetia.core.http.RequestBean;
import com.minetia.core.util.DeviceUtil;
import com.minetia.core.util.NetUtil;
import com.minetia.minni.BaseApplication;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.chat.Interface.IChat;
import com.minetia.minni.chat.Interface.IChatListener;
import com.minetia.minni.chat.bean.BasicChatMessage;
import com.minetia.minni.chat.bean.BasicMessage;
import com.minetia.minni.chat.bean.BroadcastMessage;
import com.minetia.minni.chat.bean.ClientStructureMessage;
import com.minetia.minni.chat.bean.FileURLMessage;
import com.minetia.minni.chat.bean.IMsg;
import com.minetia.minni.chat.bean.IMsg.IMSG_RECV_STATUS;
import com.minetia.minni.chat.bean.IMsg.IMSG_SEND_STATUS;
import com.minetia.minni.chat.bean.IMsg.MES_TYPE;
import com.minetia.minni.chat.bean.PeerRead;
import com.minetia.minni.chat.bean.PeerRecieved;
import com.minetia.minni.chat.bean.PublicNoMessage;
import com.minetia.minni.chat.bean.RPCBaseBean;
import com.minetia.minni.chat.bean.RPCSumaryBean;
import com.minetia.minni.chat.bean.ReceivedRead;
import com.minetia.minni.chat.bean.SendFailed;
import com.minetia.minni.chat.bean.ServerConfirm;
import com.minetia.minni.chat.bean.TextMessage;
import com.minetia.minni.chat.bean.UserMsgSummery;
import com.minetia.minni.chat.bean.UserStartTyping;
import com.minetia.minni.chat.bean.UserStopTyping;
import com.minetia.minni.chat.offlineMsgBlocking.offlineMsgBlocking;
import com.minetia.minni.chat.offlineMsgBlocking.offlineMsgListener;
import com.minetia.minni.chat.rpcBean.RPCOfflineBean;
import com.minetia.minni.chat.rpcBean.RPCPeerOfflineBean;
import com.minetia.minni.chat.rpcBean.RPCResponseBaseBean;
import com.minetia.minni.chat.rpcBean.RPGetMissMsgBean;
import com.minetia.minni.database.DatabaseFactory;
import com.minetia.minni.http.OkHttpClientManager;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.managers.MemberShipManager;
import com.minetia.minni.utils.Constants;
import com.minetia.minni.utils.Preferences;
import com.minetia.minni.utils.Utils;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

// 先判断网络是否连通, 然后判断是否connection成功, 如果网络不通继续重试.
// 如果网络不通的时候需要send功能, 那么要把消息保存在msgQueue.

public class RabbitMQManager {

	
  	/**
  	 * Every publish goes to this topic exchange, and the user's own queue is bound to it.
  	 */
  	private static String EXCHANGE_NAME = "exchange_topic_msg";		// amqp 的topics
  	/**
  	 * Full routing key is this prefix plus a user ID, e.g. user 42 is addressed as "to.topic.42";
  	 * the same form binds the own queue and addresses peers.
  	 */
  	public static String ROUTE_KEY_NAME_PREFIX = "to.topic.";		// add local user ID to key
  	/**
  	 * Own queue name is this prefix plus the user ID, e.g. "queue_topic_42".
  	 */
  	private static String QUEUE_KEY_NAME_PREFIX = "queue_topic_";	// topic queue
  	/**
  	 * Resolves to "queue_topic_server"; receiveMsg puts it in a ReceivedRead's text, and the send
  	 * loop then uses it as that message's routing key.
  	 */
  	private static String ROUTE_KEY_NAME_SERVER = QUEUE_KEY_NAME_PREFIX+"server";	// server queue

  	/**
  	 * Preferences key for the server timestamp of the last HTTP pull; httpGetUnReceiverMessage
  	 * reads it and overwrites it after each successful pull.
  	 */
  	public  static String LAST_GET_MSG_TIME = "LAST_GET_MSG_TIME";
	/**
	 * 10 s, passed to getSendOvertimeMsgList as its time argument on every loop pass; each message
	 * it returns is marked failed.
	 */
	private static int AUTO_CHECK_SLEEP_TIME = 1000 * 10;



	/*
	 * storage the send msg
	 */
	private BlockingDeque<IMsg> queue = new LinkedBlockingDeque<>();
	

	/**
	 * Filled by addChatListener and walked by every notify method; nothing in this class removes
	 * an entry.
	 */
	private ArrayList<IChatListener> arrListeners = new ArrayList<IChatListener>();	

	/**
	 * Configured on each getConnectionFactory call; disconnect drops it, and getConnectionFactory
	 * then builds a new one.
	 */
	private ConnectionFactory factory = new ConnectionFactory();
	/**
	 * Stays -1 until connect; it feeds the own routing key, the queue name and every RPC request
	 * bean.
	 */
	private long userID = -1;
	
	/**
	 * Set true only by notifyForConnectSuccess and false by the failure and disconnect notices;
	 * the loop reconnects whenever it reads false.
	 */
	private volatile boolean isConnectServer = false;
	
	/**
	 * These four are created by the loop thread on connect and released by clearConnection before
	 * each reconnect.
	 */
	private Connection connection = null; 
	private Channel publishChannel = null ;
	private QueueingConsumer queueingConsumer = null;
	private ShutdownListener shutdownListener = null;
	/*
	 * 过期机制:
	 * lmsgSend_expiration_time: 长消息
	 * lspemsgSend_expiration_time: 短消息
	 * putFirst: 重连机制
	 * AUTO_CHECK_SLEEP_TIME 定期检查过期的包
	 */
	private String lmsgSend_expiration_time = "180000";
	/**
	 * AMQP expiration values in milliseconds, given as strings: 180000 (3 min) for normal sends
	 * and 3000 (3 s) for typing indicators.
	 */
	private String lspemsgSend_expiration_time = "3000";
	
	// 在网络不通的时候, 是否自动发包. 当网络通畅之后.. 发包.
	private boolean autoReSend = false;
	/**
	 * Stays false, so the receive step acks each delivery itself, after parsing.
	 */
	private  boolean autoack = false;
	
	/**
	 * Set by shutDownAMQP and cleared by reStartAMQP; while it is true the loop clears the
	 * connection and sleeps instead of reconnecting.
	 */
	private volatile boolean b_shutdown = false;
	/**
	 * The first initAMQP sets this and starts the loop, which runs while it is true; nothing here
	 * resets it, so later initAMQP calls only restart.
	 */
	private boolean b_initAMQP = false;


	
	/**
	 * Rebuilds the list if it was nulled, so the notify loops never see null.
	 */
	private ArrayList<IChatListener> getChatListeners() {
		if ( this.arrListeners == null ) {
			this.arrListeners = new ArrayList<IChatListener>();
		}
		return this.arrListeners;
	}

	private void setUserID(long userID) {

		this.userID = userID;
	}
	
	private long getUserID() {
		return userID;
	}
	/**
	 * Raw type because the deque holds single IMsg items and the HashMap batches that
	 * batchsendMsgs adds.
	 */
	private BlockingDeque getMsgQueue(){
		if ( this.queue == null ){
			this.queue = new LinkedBlockingDeque<>();

		}
		return this.queue;
	}
	/**
	 * Always returns true; adding the same listener twice makes it get every notice twice.
	 */
	public boolean addChatListener(IChatListener listener) {
		
		getChatListeners().add(listener);
		return  true;
	}
	/**
	 * Each call sets auto recovery, a 120 s heartbeat and a 60 s shutdown timeout, then
	 * substitutes the credentials for the "###" and "***" tokens in the broker URL from
	 * DataManager. If setUri fails, null is returned, and the loop turns that into an exception
	 * and a failure notice.
	 */
	public  ConnectionFactory getConnectionFactory() {
		if ( this.factory == null ){
			Log.i("AAA", "factory is null");
			this.factory = new ConnectionFactory();
		} else {
			Log.i("AAA", "factory is not null");
			
		}
		this.factory.setAutomaticRecoveryEnabled(true);
		this.factory.setRequestedHeartbeat(120);
		this.factory.setShutdownTimeout(60);
		try{
			String rmqurl = DataManager.getInstance().getRmq_url();
			rmqurl = rmqurl.replace("###", "rabmq_user");
			rmqurl = rmqurl.replace("***", "YOUR_RMQ_PASSWORD");
			URI uri = URI.create(rmqurl);
			this.factory.setUri(uri);		// 设置请求服务器
		}catch (KeyManagementException e1) {
			e1.printStackTrace();
			return null;
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
			return null;
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return null;
		}
		return this.factory;
	}	

	
	/**
	 * When the offline collector reports that it is finished, the gathered list is forwarded to
	 * each listener's offlineMsgRcvd.
	 */
	public RabbitMQManager() {	
		m_offlineMsgBlocking = new offlineMsgBlocking();
		m_offlineMsgBlocking.setOfflineListener(new offlineMsgListener() {
			@Override
			public void offlineMsgBlocking_finished(ArrayList<String> list) {
				ArrayList<IChatListener> listeners = getChatListeners();
				for ( int i=0; i< listeners.size(); i++) {
					listeners.get(i).offlineMsgRcvd(list);
				}
			}
		});
		b_isHttpGetMsgStart = false;
		b_isHttpSendMsgStart = false;
	}	
	/**
	 * Only the first call starts the loop thread; a later call goes through reStartAMQP, which
	 * clears the shutdown flag and raises a failure notice so the running loop connects again.
	 */
	public void initAMQP(){
		if ( this.b_initAMQP == false){
			this.b_initAMQP = true;
			//初始化消息服务
			this.startMsgLooping();
		} else {
			this.reStartAMQP();
		}
	}
	/**
	 * Each pass: wait for network, connect if not connected and not shut down, otherwise back off
	 * 2 s; then expire, publish and receive. initAMQP calls this only once, because a second loop
	 * would share the same connection fields.
	 */
	public void startMsgLooping(){
		
        new Thread(new Runnable() {
            @Override
            public void run() {
            	while (b_initAMQP) {
	        		// With no network the pass sleeps 1 s and skips every step, expiry included.
	        		if ( NetUtil.isConnected(BaseApplication.getAppContext()) == false ){
	        			try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	        			continue;
	        		} 
	        		
	        		if(isConnecting() == false && b_shutdown == false) {
		        		try {
		        			
		        			Log.i("one_connection", "A1");

			        		if ( NetUtil.isConnected(BaseApplication.getAppContext())== true) {
			        				
			        			// The collector is moved to CONNECTING here and to RECEIVING once
			        			// the queue is consumed; while it is RECEIVING, notifyRecvMsg
			        			// holds back listener calls.
			        			if ( m_offlineMsgBlocking != null ) {
			        				m_offlineMsgBlocking.setFlag(offlineMsgBlocking.OFFLINE_STATE.OFFLINE_STATE_CONNECTING);
			        			}
			        			Log.i("one_connection", "getConnectionFactory");
			        			
			        			ConnectionFactory factory = getConnectionFactory();
			        			if ( factory == null){
			        				throw new Exception("init connectionFactory error ");
			        			}
			        			// Drops the previous channel and connection and removes their
			        			// shutdown listener first, so the old connection closing cannot
			        			// reset the state of the new one.
			        			clearConnection();
			        			// This listener and the consumer's handleShutdownSignal both call
			        			// notifyForConnectFailure; that sets isConnectServer false, and
			        			// the next pass reconnects.
			        			shutdownListener = new ShutdownListener() {
									@Override
									// 当连接问题, 因为 Shutdown 的原因
									public void shutdownCompleted(ShutdownSignalException cause) {
										Log.i("one_connection", "Bshotdown: ShutdownSignalException "+cause.getClass().getName());
										notifyForConnectFailure(); 
									}
								}; 

			        			connection = factory.newConnection();
			        			connection.addShutdownListener(shutdownListener);
			        			
			        			if (connection == null ) {
			        				continue;
			        			}

					            Log.i("one_connection", "getAllOfflineMessageSummery");
			        			// Runs after connection is assigned because
			        			// im_API_httpAndRpc_Requesting falls back to an RPCClient built on
			        			// that connection.
			        			notifyMessageSummeryChange( getAllOfflineMessageSummery());  
			        			
			        			// 定义一个消息chanel.. 所有消息都通过特定的chanel转出去..
			        			publishChannel = connection.createChannel();
			        			
			        			if (publishChannel.isOpen()) {
			        				// Prefetch of 1: the broker holds back further deliveries
			        				// until the current one is acked, which fits the
			        				// one-delivery-per-pass receive step.
			        				publishChannel.basicQos(1);
			        			}
			        			
			        			// 自己的 routing_key
			        			String routingKey = String.format("%s%d",ROUTE_KEY_NAME_PREFIX,getUserID());
			        			
			        			String queueKeyName = String.format("%s%d",QUEUE_KEY_NAME_PREFIX,getUserID());
			        			
			        			// 收消息的队列(接收ack)
			        			publishChannel.queueDeclare(queueKeyName, true, false, false, null);
			        			publishChannel.queueBind(queueKeyName, EXCHANGE_NAME, routingKey);
			        			
			        			// Reports the failure and then rethrows the signal, so the
			        			// consumer also learns of the shutdown.
			        			queueingConsumer = new QueueingConsumer(publishChannel)
			        			{
			        				@Override
			        				public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {
			        					Log.e("one_connection", "Bshotdown: queueingConsumer handleShutdownSignal reason: "+ sig.getReason()+"\na:"+sig.isHardError()+"\na:"+sig.getReference());
			        					notifyForConnectFailure();
			        					throw sig;
			        				}
			        			};
			        			publishChannel.basicConsume(queueKeyName, autoack, queueingConsumer);
			        			
			        			Log.i("one_connection", "routingKey:"+routingKey);
			        			if ( m_offlineMsgBlocking != null ) {
			        				m_offlineMsgBlocking.setFlag(offlineMsgBlocking.OFFLINE_STATE.OFFLINE_STATE_RECEIVING);
			        			}

			        			// Sets isConnectServer true, which also ends the HTTP poll thread
			        			// after its current round.
			        			notifyForConnectSuccess();
			        			Log.i("one_connection", "notifyForConnectSuccess");

			        		} else {

			        			Thread.sleep(3000);
			        		}
		        		} catch (IOException e){
		        			try {
								Log.e("one_connection", "B1 threadInitAMQP broken: "+e.getClass().getName());
								Thread.sleep(500);
								
								notifyForConnectFailure(); 
		        			} catch (InterruptedException e1) {
		        				notifyForConnectFailure();
		        			}
		        		} catch (AlreadyClosedException e) {	
		        			clearConnection();
		        			
		    				notifyForConnectFailure(); 
	    					
							Log.e("one_connection", "B3 threadInitAMQP broken: "+e.getClass().getName());
		        		}catch (Exception e) {
		        			notifyForConnectFailure(); 
		        			Log.e("one_connection", "B2 threadInitAMQP broken: "+e.getClass().getName());
		        		}
					}
					
	        		// No connection, or shut down: wait 2 s and retry. Expiry checks, sending and
	        		// receiving below all need a live channel. A shutdown is torn down here, on this
	        		// thread, so the channel is never dropped while this loop uses it.
	        		if ( isConnecting() == false || b_shutdown){
	        			if ( b_shutdown ) {
	        				clearConnection();
	        			}
	        			try {
							Thread.sleep(1000 * 2);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	        			continue;
	        		}
    			///////////////////////////////
    			// 处理过期
    			////////////////////////////////
    			ArrayList<IMsg> arr =DatabaseFactory.getDBOper().getSendOvertimeMsgList(getUserID(), AUTO_CHECK_SLEEP_TIME);
				// Expired sends become SEND_FAILURE, and listeners get a SendFailed for each one.
				if ( arr.size() > 0){
					for ( int i=0; i< arr.size(); i++){
        				updateSendMessageStatus(arr.get(i), IMSG_SEND_STATUS.IMSG_SEND_STATUS_SEND_FAILURE);
        			}
				}
				
    			// Only this thread removes items from the deque, so takeFirst does not block here.
    			if (getMsgQueue().size() > 0) {	
    				
    				try {

    					Object obj = getMsgQueue().takeFirst();
    					String pmsg ="";
    					boolean isNetWorkConected = NetUtil.isConnected(BaseApplication.getAppContext()) ;
    					IMsg msg = null;
    					if(isNetWorkConected == true) {// 如果断开连接直接返回 false, 如果加了重连. 就放到重连队列
    						try{
		    					if ( obj instanceof IMsg ) {
		    						msg = (IMsg)obj;
		    						// Addressed to the receiver, e.g. rUID 7 gives "to.topic.7"; a
		    						// read receipt carrying text uses that text as the key instead
		    						// (the server queue name or a peer's topic).
		    						String routingKey = String.format("%s%d",ROUTE_KEY_NAME_PREFIX,msg.getrUID());
		    						if( msg.getMessageType() == MES_TYPE.PEER_RCVD_READ_MSG_TYPE && msg.getText() != null) {
		    							routingKey = msg.getText();
		    						}
		    						
		    						// Single form, a one-element JSON array, which matches what
		    						// the receive step parses.
		    						pmsg = getSendStringFromMsg(msg, true);
			    					String exprationTime = lmsgSend_expiration_time;
			    					// Typing indicators expire after 3 s, since a late one has no
			    					// use.
			    					if ( msg.getMessageType() == MES_TYPE.TYPING_SEND_MSG_TYPE || msg.getMessageType() == MES_TYPE.STOP_TYPING_SEND_MSG_TYPE) {
			    						exprationTime = lspemsgSend_expiration_time;
			    					}
			    					// deliveryMode 1 is AMQP non-persistent.
			    					AMQP.BasicProperties rpp = new AMQP.BasicProperties().builder().expiration(exprationTime).deliveryMode(1).contentEncoding("UTF-8").build(); //deliveryMode set 2 can store to database.
			    						
			    					publishChannel.basicPublish(EXCHANGE_NAME, routingKey, rpp, pmsg.getBytes("UTF-8"));

				    				// Status is SENDING until a confirm, a failure or the expiry
				    				// check moves it on.
				    				updateSendMessageStatus(msg, IMSG_SEND_STATUS.IMSG_SEND_STATUS_SENDING);
			    					notifySendingMsg(msg);
		    					}  else {
		    						// Send Batch message ...
				    				HashMap<String, ArrayList<IMsg>> batchMsg = (HashMap<String, ArrayList<IMsg>>)obj;
				    				Set<Map.Entry<String, ArrayList<IMsg>>> set = batchMsg.entrySet();
				    				  for (Map.Entry<String, ArrayList<IMsg>> entry : set) {
				    					String routingKey = entry.getKey();
				    					ArrayList<IMsg> vm = entry.getValue();
				    					// Builds "[a,b,c]"; deleteCharAt drops the comma after the
				    					// last element.
				    					StringBuffer sBuffer = new StringBuffer("[");

				    					for ( int i=0; i< vm.size(); i++){
				    						IMsg submsg = vm.get(i); 
				    						String strBatchMsg = getSendStringFromMsg(submsg,false);
				    						sBuffer.append(strBatchMsg);
				    						sBuffer.append(",");
				    						
				    						 updateSendMessageStatus(submsg, IMSG_SEND_STATUS.IMSG_SEND_STATUS_SENDING);
				    					}
				    					sBuffer.deleteCharAt(sBuffer.length() - 1);

				    					sBuffer.append("]");
				    					
					    				// Batches always use the long expiry, even for typing
					    				// messages.
					    				String exprationTime = lmsgSend_expiration_time;
			    	    				byte[] bs = sBuffer.toString().getBytes("UTF-8");
			    	    				AMQP.BasicProperties rpp = new AMQP.BasicProperties().builder().expiration(exprationTime).deliveryMode(1).contentEncoding("UTF-8").build();
			    	    				publishChannel.basicPublish(EXCHANGE_NAME, routingKey, rpp, bs);
				    				  }
		    					}
		    					
    						} catch ( Exception e) {

	    						Log.d("one_connection", "Send message Exception "+e.toString());
			    				// One retry: on the first failure (retryNums 0) the count becomes
			    				// 1, is saved, and the message goes back to the front to be sent
			    				// on the next pass. A later failure marks it failed and rethrows,
			    				// and the outer catch then flags a connection failure.
			    				if ( msg != null && 0 == msg.getRetryNums()){
			    					msg.setRetryNums(msg.getRetryNums() + 1);
			    					DatabaseFactory.getDBOper().update(msg);
			    					
				    				getMsgQueue().putFirst(msg);
			    				} else {
			    					if ( msg != null ) {
			    						updateSendMessageStatus(msg, IMSG_SEND_STATUS.IMSG_SEND_STATUS_SEND_FAILURE);
			    					}
			    					throw e;
			    				}
				    		}
    					} else {
    						// 如果没有连接就断开 直接失败. 然后加入到队列里
    						
    						if ( getNeedAutoResendMsg()==true) {
    							// No network: the item stays queued only when autoReSend is on;
    							// otherwise it has been taken off the deque and is gone.
    							if ( obj instanceof IMsg ) {
    								updateSendMessageStatus((IMsg)obj, IMSG_SEND_STATUS.IMSG_SEND_STATUS_SEND_FAILURE);
    							}
			    				getMsgQueue().putFirst(obj);
    						}
    					}
    					
    				} catch (InterruptedException e) {
						// An interrupted take only logs; the loop carries on.
						Log.e("one_connection", "B1 publish Connection broken: "+e.getClass().getName());
    				}catch (Exception e) {
	
	    				// Any other publish error is treated as a lost connection, so the loop
	    				// reconnects.
	    				notifyForConnectFailure();
	        			Log.e("one_connection", "B2 publish Connection broken: "+e.getClass().getName());
	    			}
    			} 

    			
    			// Waits at most 3 s for one delivery; this wait also paces the loop when nothing
    			// is queued.
    			if(NetUtil.isConnected(BaseApplication.getAppContext())) {
	        		try {
	        			QueueingConsumer.Delivery delivery = queueingConsumer.nextDelivery(1000 * 3);
	        			String msg = new String(delivery.getBody(), Charset.forName("UTF-8"));
	        			if ( !TextUtils.isEmpty(msg)) {
	        				
	        					try{
	        						// Payload is a JSON array of wrapper objects, each with one
	        						// typed field set.
	        						Type idsType = new TypeToken<ArrayList<ClientStructureMessage>>(){}.getType();
	        						ArrayList<ClientStructureMessage> cmsgs = new Gson().fromJson(msg, idsType);
	        						if ( cmsgs.size() > 0){
	        							receiveMsgs(cmsgs,true);
	        						}
	        						
	        					}catch (Exception e) {
	        						e.printStackTrace();
	        						Log.i("one_connection", "parse data exception:"+msg);
								}finally {
									// Acks in finally, so a delivery that fails to parse is still
									// acked and not redelivered; multiple=false acks only this
									// tag.
									if (autoack == false ) {
	        							publishChannel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
	        						}
								}
	        				
	        			}
	        		} catch (ShutdownSignalException e) {	
						Log.e("one_connection", "A Connection broken: ShutdownSignalException "+e.getClass().getName());
	        			notifyForConnectFailure();
	        		 
	        		} catch (Exception e) {
	        			
	        		}
        		}
            	}
            }
        }).start();
	}
	

	/**
	 * Sets the flag and marks the connection down; the loop thread then tears the connection
	 * down itself and does not reconnect.
	 */
	public void shutDownAMQP(){

		b_shutdown = true;

		// The failure notice also starts the HTTP poll, which runs while no broker connection
		// exists and a user is logged in.
		notifyForConnectFailure();
	}
	
	/**
	 * Clearing the flag and flagging failure makes the loop connect again on its next pass.
	 */
	public void reStartAMQP(){

		b_shutdown = false;

		notifyForConnectFailure();
	}
	/**
	 * Removes the shutdown listener before closing, so this deliberate close does not raise
	 * notifyForConnectFailure. Close calls are made only while the network reports connected;
	 * otherwise the references are just dropped. Errors are swallowed.
	 */
	public void clearConnection() {

		try {
			boolean isConneted = NetUtil.isConnected(BaseApplication.getAppContext());
			if ( publishChannel != null ){
				publishChannel.clearConfirmListeners();
				if ( isConneted == true && publishChannel.isOpen() == true ) {
    				publishChannel.close();
    			} 
				publishChannel = null;
			}		    			
			if ( connection != null ) {
				connection.removeShutdownListener(shutdownListener);
				connection.clearBlockedListeners();
				if ( isConneted == true ){
					connection.close();
				}
				connection = null;
			}
		}catch (Exception e) {
			
		}
		
	}
	/**
	 * Defaults to false: sends made offline are marked failed and dropped unless this is turned
	 * on.
	 */
	public boolean getNeedAutoResendMsg(){
		return this.autoReSend;
	}
	public void setNeedAutoResendMsg(boolean autoResend){
		this.autoReSend = autoResend;
	}
	/*
	 * 状态改变并且通知相关页面.. 
	 */
	private void updateSendMessageStatus( IMsg msg, IMSG_SEND_STATUS sendStatus) {
		
    	// Listeners hear of a status change only when updateSendStatus returns true. Failure
    	// becomes a SendFailed and success a ServerConfirm carrying the message ID; other
    	// statuses, such as SENDING, notify nothing here.
    	if ( msg.updateSendStatus(sendStatus) ) {
    		if (IMSG_SEND_STATUS.IMSG_SEND_STATUS_SEND_FAILURE == sendStatus)
			{
				SendFailed ms = new SendFailed();
				ms.setConfirmMsgID(msg.getMsgID());
				notifyRecvMsg(ms);
			} else if (IMSG_SEND_STATUS.IMSG_SEND_STATUS_SEND_SUCCESS == sendStatus) {
				ServerConfirm ms = new ServerConfirm();
				ms.setConfirmMsgID(msg.getMsgID());
				notifyRecvMsg(ms);
			}
    	} else {
    		Log.i("RabbitMQManager",  "updateSendMessageStatus failed"+msg.toChatJson()+"status:"+sendStatus);
    	}
	}
	
	/*
	 * receive multy message 
	 */
	public void receiveMsgs( List<ClientStructureMessage> cmsgs, boolean isCheckAPosition) {
		
		// A null list is treated as empty.
		for ( int i=0; cmsgs != null && i< cmsgs.size(); i++ ){
			
			receiveMsg(cmsgs.get(i), isCheckAPosition);
		}
	}

	/**
	 * 检查是否丢包
	 */
	private void checkIfMissMsg(IMsg imsg)
	{
		// Sequence numbers look like "prefix_n". The incoming n is compared with the highest
		// stored number for the same sender and receiver, and a gap gets placeholder rows. A
		// non-numeric part throws NumberFormatException to the caller.
		if ( imsg.getSendSeqNum() == null ) {
			return ;
		}
		String sendSegs[] = imsg.getSendSeqNum().split("_");   
		IMsg maxSeqMsg = DatabaseFactory.getDBOper().getMaxSeqNumMsg(imsg.getsUID(),imsg.getrUID());
		String maxSeqNum[] = null;
		if (  maxSeqMsg != null ) {
			maxSeqNum = maxSeqMsg.getSendSeqNum().split("_");   
		}
		 // Same prefix, e.g. stored max "a_3" and incoming "a_7": currentMaxSeq becomes 4, and 7 >
		 // 4 adds 3 placeholders for 4..6.
		 if ( maxSeqNum != null && maxSeqNum.length == 2) {
		// 检查是否漏包.
			if ( sendSegs.length == 2) {

				int snum = Integer.parseInt(sendSegs[1]);
				if ( maxSeqNum[0].equals(sendSegs[0])) {
					int currentMaxSeq = Integer.parseInt(maxSeqNum[1]);

					currentMaxSeq ++;				
					if ( snum > currentMaxSeq ) {
						preInsertApositionMsgIntoDb( sendSegs[0],  sendSegs[1], snum-currentMaxSeq, -1, imsg.getsUID(), imsg.getrUID());

					}
				} else {
					// 在本地最后一个包的基础上预插入N个位置的包
					preInsertApositionMsgIntoDb( maxSeqNum[0], maxSeqNum[1],5, 1, imsg.getsUID(), imsg.getrUID());
					// New prefix: 5 placeholders after the old maximum, plus placeholders for
					// 1..n-1 under the new prefix.
					if ( snum > 1) {
						preInsertApositionMsgIntoDb( sendSegs[0],  sendSegs[1], snum-1, -1, imsg.getsUID(), imsg.getrUID());
					}
				}
			}
		} else {
			// Nothing stored yet: placeholders fill 1..n-1, e.g. "b_4" adds b_1, b_2 and b_3.
			if ( sendSegs.length == 2) {
				int snum = Integer.parseInt(sendSegs[1]);
				if ( snum > 1) {
					preInsertApositionMsgIntoDb( sendSegs[0],  sendSegs[1], snum-1, -1, imsg.getsUID(), imsg.getrUID());
				}
			}
		}
        return ;
	}
	
	/**
	 * At most 30 rows. A positive type fills forward from cur+1 to cur+total, e.g. cur "3" and
	 * total 5 gives 4..8. Otherwise it fills backward from cur-total to cur-1, clamped at 1, e.g.
	 * a gap of 100 before 150 gives 120..149. Each row is marked RECV_FAILURE.
	 */
	private void preInsertApositionMsgIntoDb(String PreSeqnum, String curSeqNum, int totalNum, int type, long sUID, long rUID){

		int currSeq = 0;
		int endSeq = 0;
		if (totalNum > 30 ){
			totalNum = 30;
		}
		if ( type > 0){
			currSeq = Integer.parseInt(curSeqNum);
			currSeq++;

			endSeq = Integer.parseInt(curSeqNum);
			endSeq += totalNum;
		} else {
			currSeq = Integer.parseInt(curSeqNum);
			currSeq -= totalNum;
			if ( currSeq < 1){
				currSeq = 1 ;
			}
			
			endSeq = Integer.parseInt(curSeqNum);
			endSeq -= 1;
			
			if ( endSeq < 1){
				endSeq = 1 ;
			}
			
		}

		for ( int index=currSeq; index<=endSeq; index++){
			BasicChatMessage msg = new BasicChatMessage();
			msg.setsUID(sUID);
			msg.setrUID(rUID);
			msg.setRecvStatus(IMSG_RECV_STATUS.IMSG_RECV_STATUS_RECV_FAILURE);
			msg.setSendSeqNum(String.format("%s_%d", PreSeqnum, index));
			DatabaseFactory.getDBOper().insertAPositionMsg(msg);
		}
	}
	
	
	/**
	 * 处理收到的消息:
	 * 1. 插入数据库 
	 * 2. 通知相关页面更新
	 */
	
	public void receiveMsg(ClientStructureMessage cmsg, boolean isCheckAPosition){
		// The wrapper's parts are checked one by one, and several may be set in one wrapper.
		TextMessage imsg = cmsg.getTextMessage();
		if ( imsg != null) {

			// True for live broker deliveries; HTTP and RPC pulls pass false and skip gap filling.
			if ( isCheckAPosition )
				checkIfMissMsg(imsg);

			// Stored first, so both the listeners and IChat see a message already in the database.
			imsg.setEmptyMsg(0);
			DatabaseFactory.getDBOper().insertOrUpdateRecvMsg(imsg);
			imsg.updateRecvStatus(IMSG_RECV_STATUS.IMSG_RECV_STATUS_WAIT_RECV);
			imsg.analystReadIds();
			notifyRecvMsg(imsg);
			
			/**
				这里进行聊天消息的分发与消息通知.. 
			*/
			IChat.getInstance().receivedMsg(imsg);
			
		}	
		
		/**
		 * 对于服务器的confirm*****************************
		 */
		ServerConfirm servercm = cmsg.getServerConfirm();
		// The server accepted one of our sends, so it moves to SEND_SUCCESS.
		if ( servercm != null) {
			servercm.updateSendStatus(IMSG_SEND_STATUS.IMSG_SEND_STATUS_SEND_SUCCESS);
			notifyRecvMsg(servercm);
		}

		
		/**
		 * 对于接受方的回执信息, 相当于告诉本地PeerRecieved 表示CONFIRM -1 
		 */
		PeerRecieved cPeerRecieved = cmsg.getPeerRecieved(); 
		// The peer's device received one of our messages.
		if ( cPeerRecieved != null )  {
			cPeerRecieved.updateSendStatus(IMSG_SEND_STATUS.IMSG_SEND_STATUS_PEER_RECEIVED);
			cPeerRecieved.analystReadIds();
			
			notifyRecvMsg(cPeerRecieved);
		}
		
		/**
		 * 接受方已读, 相当于告诉本地PeerRead 表示CONFIRM -2
		 */
		PeerRead cPeerRead = cmsg.getPeerRead(); 
		// Peer read receipt: forwarded to listeners, then answered by a ReceivedRead sent to the
		// server queue key.
		if ( cPeerRead != null )  {

			cPeerRead.updateSendStatus(IMSG_SEND_STATUS.IMSG_SEND_STATUS_PEER_READ);
			cPeerRead.analystReadIds();
			
			notifyRecvMsg(cPeerRead);
			
			// 发送信息回执 或 代理服务器回执.
			ReceivedRead crcv = new ReceivedRead();
			crcv.setrUID(cPeerRead.getsUID());		// 发送给发送方.. 
			crcv.setsUID(cPeerRead.getrUID());
			crcv.setConfirmMsgID(cPeerRead.getConfirmMsgID());
			crcv.setText(ROUTE_KEY_NAME_SERVER);

			sendMsg(crcv);  // 发送给 服务器消息已经被对方读取
			// When getPeerUId is set, a second receipt goes to whichever of its two IDs is not
			// ours, e.g. us 42 with sUID 42 and rUID 7 gives "to.topic.7".
			BasicMessage pMsg = crcv.getPeerUId();
			if ( pMsg != null ) {
				ReceivedRead crcv1 = new ReceivedRead();
				crcv1.setrUID(cPeerRead.getsUID());
				crcv1.setsUID(cPeerRead.getrUID());
				crcv1.setConfirmMsgID(cPeerRead.getConfirmMsgID());
				long routeID = getUserID() == pMsg.getrUID() ? pMsg.getsUID() : pMsg.getrUID();
				crcv1.setText(String.format("%s%d",ROUTE_KEY_NAME_PREFIX,routeID));
				crcv1.setConfirmReadIds(cPeerRead.getReadIds());
				sendMsg(crcv1);
			}
		}
		
		/**
		 * 服务器的验证信息 被接受方读到了.. 相当于告诉本地PeerReded 表示CONFIRM -3
		 */
		ReceivedRead cRcvRead = cmsg.getReceivedRead(); 
		// The peer saw our read receipt; this updates the receive status and notifies listeners.
		if ( cRcvRead != null )  {
			
			cRcvRead.updateRecvStatus(IMSG_RECV_STATUS.IMSG_RECV_STATUS_RECV_READ_CONFIRM);
			cRcvRead.analystReadIds();
			notifyRecvMsg(cRcvRead);
		}		
		
		cmsg.getAudioMessage();
		cmsg.getVideoMessage();
		cmsg.getImageMessage();
		
		/**
		 * 文件消息信息处理
		 */
		FileURLMessage fmsg = cmsg.getFileURLMessage();
		// Thumbnail name puts "_s" before the last extension: "photo.jpg" becomes "photo_s.jpg".
		// Inner dots are dropped ("a.b.jpg" becomes "ab_s.jpg"), and a name with no dot becomes
		// "_s.photo".
		if ( fmsg != null ) {
			if ( isCheckAPosition )
				checkIfMissMsg(fmsg);

			String tfName = fmsg.getfName();
			String[]st = tfName.split("\\.");
			String thumb = "";
			for ( int i=0; i< st.length-1; i++) {
				thumb = thumb + st[i];
			}
			thumb = thumb +"_s.";
			thumb = thumb + st[st.length-1];
			fmsg.setThumb(thumb);
			
			fmsg.setEmptyMsg(0);
			DatabaseFactory.getDBOper().insertOrUpdateRecvMsg(fmsg);
			
			
			fmsg.updateRecvStatus(IMSG_RECV_STATUS.IMSG_RECV_STATUS_WAIT_RECV);
			fmsg.analystReadIds();
			notifyRecvMsg(fmsg);
			IChat.getInstance().receivedMsg(fmsg);
		}
		
		cmsg.getUserOffline();
		cmsg.getUserOnline();
		
		// Typing notices only reach listeners and are not stored.
		UserStartTyping userTyping = cmsg.getUserStartTyping();
		if ( userTyping != null ) {
			notifyRecvMsg(userTyping);
		}
		
		UserStopTyping userStopTyping = cmsg.getUserStopTyping();
		if ( userStopTyping != null ) {
			notifyRecvMsg(userStopTyping);
		}

		BroadcastMessage broadcastMessage = cmsg.getBroadcastMessage();
		if(broadcastMessage != null)
		{
		    // Type 1 carries a device ID. If it differs from this device, another device has
		    // logged in: the error code goes to the current fragment and listeners are not told.
		    if(broadcastMessage.getBtype() == 1){
			if(!broadcastMessage.getText().equals(DeviceUtil.getDeviceId(BaseApplication.getAppContext())))
			{//different device login, then errorCodeDo
			    BaseApplication.getCurFragment().errorCodeDo("GB0105110");
			    return;
			}
		    }
		    notifyRecvMsg(broadcastMessage);
		    return;
		}

	}
	
	
	/**
	 * Chooses the wrapper key from the message type; gifts go out as "textMessage", and other
	 * types leave the key empty. A text message becomes [{"textMessage":{...}}] when single and
	 * {"textMessage":{...}} as a batch element.
	 */
	private String getSendStringFromMsg(IMsg msg, boolean isSingleAdd){

		String pMsgObj = "";
		
		MES_TYPE mMesType = msg.getMessageType();
    	switch ( mMesType) {
	    	case TEXT_MSG_TYPE:{
	    		pMsgObj = "textMessage";
	    		break;
	    	}
	    	case IMAGE_MSG_TYPE:{
	    		pMsgObj = "imageMessage";
	    		break;
	    	}	    		
	    	case VIDEO_MSG_TYPE:{
	    		pMsgObj = "videoMessage";
	    		break;
	    	}	    		
	    	case ADUID_MSG_TYPE:{
	    		pMsgObj = "audioMessage";
	    		break;
	    	}
	    	case GIFT_MSG_TYPE:{
	    		pMsgObj = "textMessage";
	    		break;
	    	}
    		case PEER_RECV_MSG_TYPE:{
    			pMsgObj = "peerRecieved";
    			break;
    		}	    		
	    	case PEER_READ_MSG_TYPE:{
	    		pMsgObj = "peerRead";
	    		break;
	    	}	    		
	    	case PEER_RCVD_READ_MSG_TYPE:{
	    		pMsgObj = "receivedRead";
	    		break;
	    	}
	    	case TYPING_SEND_MSG_TYPE:{
    			pMsgObj = "userStartTyping";
	    		break;
    		}
    		case STOP_TYPING_SEND_MSG_TYPE:{
    			pMsgObj = "userStopTyping";
    			break;
    		}
		    case BROADCAST_MSG_TYPE:{
			pMsgObj = "broadcastMessage";
			break;
		    }
		    default:
			break;
		}
    	if ( isSingleAdd == true) {
    		 return String.format("[{\"%s\":%s}]", pMsgObj,msg.toChatJson());
    	} else {
    		return String.format("{\"%s\":%s}", pMsgObj,msg.toChatJson());
    	}
		
	}

	// 1. 通知外面.. .. 建立成功与否的回调
	public void connect(String url, long userID) {
		
		// The user ID is set before initAMQP because the loop builds the queue name and routing
		// key from it.
		setUserID(userID);
		notifyForBeginConnect();
		initAMQP();
		return;	
	}
	/**
	 * Hands the same summary list to every listener.
	 */
	private void	notifyMessageSummeryChange(List<UserMsgSummery> arr ) {
		ArrayList<IChatListener> listeners = getChatListeners();
		for ( int i=0; i< listeners.size(); i++) {
			listeners.get(i).msgSummeryChange(arr);
		}
	}
	
	/**
	 * The summary request does blocking HTTP or RPC, so it runs on its own thread.
	 */
	public void getOfflineNotifyMessageSummeryChange() {
        new Thread(new Runnable() {
            @Override
			public void run() {
				notifyMessageSummeryChange(getAllOfflineMessageSummery());  
			}
            
        }).start();
	}
	// 收到所有消息的代理通知
	private offlineMsgBlocking m_offlineMsgBlocking = null;

	
	/**
	 * Content messages register their sender with the offline collector. While the collector is
	 * RECEIVING, listeners are skipped and true is returned; otherwise every listener is called
	 * and false is returned when there are fewer than two.
	 */
	private boolean notifyRecvMsg(IMsg imsg) {
		if ( imsg.getMessageType() == MES_TYPE.TEXT_MSG_TYPE ||
			imsg.getMessageType() == MES_TYPE.ADUID_MSG_TYPE ||
			imsg.getMessageType() == MES_TYPE.VIDEO_MSG_TYPE ||
			imsg.getMessageType() == MES_TYPE.IMAGE_MSG_TYPE ||
			imsg.getMessageType() == MES_TYPE.GIFT_MSG_TYPE )  {
			
			m_offlineMsgBlocking.addOfflineUser(String.valueOf(imsg.getsUID()));
		}
		// 标识收到消息..往界面.. 分发
		if ( m_offlineMsgBlocking.offlineFlag() != offlineMsgBlocking.OFFLINE_STATE.OFFLINE_STATE_RECEIVING){
			ArrayList<IChatListener> listeners = getChatListeners();
			for ( int i=0; i< listeners.size(); i++) {
				listeners.get(i).receiveMsg(imsg);
			}
			if ( listeners.size() < 2) {
				return false;
			}
			return true;
		}
		return true;
	}
	/**
	 * Only content types reach sendingMsg; receipts and typing notices do not.
	 */
	private void notifySendingMsg(IMsg imsg) {
		if ( imsg.getMessageType() == MES_TYPE.TEXT_MSG_TYPE ||
			imsg.getMessageType() == MES_TYPE.ADUID_MSG_TYPE ||
			imsg.getMessageType() == MES_TYPE.VIDEO_MSG_TYPE ||
			imsg.getMessageType() == MES_TYPE.IMAGE_MSG_TYPE ||
			imsg.getMessageType() == MES_TYPE.GIFT_MSG_TYPE )  {
			ArrayList<IChatListener> listeners = getChatListeners();
			for ( int i=0; i< listeners.size(); i++) {
				listeners.get(i).sendingMsg(imsg);
			}
		}
	}

	private void notifyForBeginConnect() {
		
		ArrayList<IChatListener> listeners = getChatListeners();
		for ( int i=0; i< listeners.size(); i++) {
			listeners.get(i).beginConnect();
		}
	}	
	private void notifyForConnectSuccess() {
		this.isConnectServer = true;
		Log.i("RabbitMQManager", "connect success:");

		ArrayList<IChatListener> listeners = getChatListeners();
		for ( int i=0; i< listeners.size(); i++) {
			listeners.get(i).connectSuccess();
		}
	}
	
	private boolean b_isHttpGetMsgStart = false;
	private boolean b_isHttpSendMsgStart = false;
	/**
	 * Starts at most one poll thread, guarded by b_isHttpGetMsgStart. Every 3 s it pulls missed
	 * messages over HTTP for the logged-in user, until the broker connects or no user is logged
	 * in.
	 */
	private void notifyForConnectFailure() {
		
		BlockingDeque<IMsg> queue = getMsgQueue();
		for ( int i=0; i< queue.size(); i++){
		}
		
		this.isConnectServer = false;
		
		ArrayList<IChatListener> listeners = getChatListeners();
		for ( int i=0; i< listeners.size(); i++) {
			listeners.get(i).connectFailure();
		}
		
		// 断线期间通过 http 拉取未收到的消息
		if ( this.b_isHttpGetMsgStart == false){
			this.b_isHttpGetMsgStart = true;
	        new Thread(new Runnable() {
	            @Override
	            public void run() {
	            	  while( isConnectServer == false && DataManager.getInstance().getBasicCurUser() != null) {
	                      	try {
								Thread.sleep(1000 * 3);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
	            			  
	            		  httpGetUnReceiverMessage(MemberShipManager.getInstance().getUserId());
	            	  }
	            	  b_isHttpGetMsgStart = false;
	            	
	            }
	        }).start();
		}
	}	
	/**
	 * Tells listeners about a deliberate disconnect rather than a failure.
	 */
	private void notifyForDisconnect() {
		this.isConnectServer = false;
		ArrayList<IChatListener> listeners = getChatListeners();
		for ( int i=0; i< listeners.size(); i++) {
			listeners.get(i).disconnect();
		}
	}
	
	/**
	 * shutDownAMQP leaves clearing the channel and connection to the loop thread; they are
	 * closed here while the network is up. The null factory is rebuilt by
	 * getConnectionFactory on the next connect.
	 */
	public boolean disconnect() {
		

		try {		
			shutDownAMQP();
			
			if ( NetUtil.isConnected(BaseApplication.getAppContext()) ) {
				if (publishChannel != null ) 
					publishChannel.close();
				if ( connection != null )
					connection.close();
			}
			
			if ( factory != null ) {
				factory = null;
			}
		} catch (Exception e) {
			Log.i("AAA", "Disconnect failed");
		}
		// Runs even when a close threw, so listeners always hear of it; the result is always true.
		notifyForDisconnect();
		return true;
	}
	
	/**
	 * Reports whether the broker connection is up, not whether an attempt is in progress.
	 */
	public boolean isConnecting(){
		return this.isConnectServer;
	}
	/**
	 * Offline, the message is marked failed and queued only with autoReSend. Online, text,
	 * broadcast and receipt messages always go over HTTP as well, while other types use HTTP only
	 * when the broker is down. Every online send is also queued for the broker loop.
	 */
	public boolean sendMsg(IMsg msg) {
		if ( NetUtil.isConnected(BaseApplication.getAppContext()) == false ) {
			Log.i("RabbitMQManager", "sendMsg: no network");
			updateSendMessageStatus(msg, IMSG_SEND_STATUS.IMSG_SEND_STATUS_SEND_FAILURE);
			if ( getNeedAutoResendMsg() == true) {
				return getMsgQueue().add(msg);
			}
			return false;
			
		} else {
				if( msg instanceof TextMessage || msg instanceof BroadcastMessage || msg instanceof PeerRecieved || msg instanceof ReceivedRead ) {
					httpSendMsg(msg);
				} else  {  
					if(!isConnecting()) {
						httpSendMsg(msg);
					}
				}
				return getMsgQueue().add(msg);
		}
	}
	private BlockingDeque<IMsg> mNeedHttpSendMsg = new LinkedBlockingDeque<IMsg>();
	/**
	 * Synchronized so that only one sender thread is started. The thread runs while a user is
	 * logged in and posts each message in single form; a result of 0 marks it sent, any other
	 * result marks it failed.
	 */
	private synchronized void httpSendMsg(final IMsg msg) {
		mNeedHttpSendMsg.add(msg);

		if ( b_isHttpSendMsgStart == false){
			b_isHttpSendMsgStart = true;
	        new Thread(new Runnable() {
	            @Override
	            public void run() {
	                    	
	                    	String url = Constants.PRODUCT_SEND_MSG_URL;
	                    	 while( DataManager.getInstance().getBasicCurUser() != null) {
	                    		 
	  		                   	if(mNeedHttpSendMsg.size() == 0) {
	  		                   		        try {
  				                   			Thread.sleep(1000 * 3);
  				                   		} catch (InterruptedException e) {
  				                   			e.printStackTrace();
  				                   		}
	  		                   	}
	 		                   		try {
		  		                   		IMsg msg = mNeedHttpSendMsg.takeFirst();
								    	String pMsg = getSendStringFromMsg(msg,true);
				 		                   		RequestBean params = new RequestBean(url, pMsg, 10, 10, BasicResponse.class, RequestBean.HttpMethod.POST);
				 		                   		HttpUtil httpUtil = new HttpUtil();
				 		                   	int ret = httpUtil.httpPost(params.getUrl(), params.getData(), params.getAppType(), params.getTimeout(), null);
				 		                   		if(ret == 0) {
				 		                   			updateSendMessageStatus(msg, IMSG_SEND_STATUS.IMSG_SEND_STATUS_SEND_SUCCESS);
				 		                   		} else {
				 		                   			updateSendMessageStatus(msg, IMSG_SEND_STATUS.IMSG_SEND_STATUS_SEND_FAILURE);
				 		                   		}
	 		                   		} catch (InterruptedException e) {
	 		                   			e.printStackTrace();
	 		                   		}
	                	 }
	                	 b_isHttpSendMsgStart = false;
	            }
	        }).start();
		}
    	
	}	
	/**
	 * Offline, every message in every group is marked failed, and the batch is queued only with
	 * autoReSend; otherwise it returns false.
	 */
	public boolean batchsendMsgs(HashMap<String, ArrayList<IMsg>> arr) {

		if ( NetUtil.isConnected(BaseApplication.getAppContext()) == false ) {
			for ( String key : arr.keySet() ) {
				ArrayList<IMsg> varr = arr.get(key);
				for( int i=0; i< varr.size(); i++) {
					updateSendMessageStatus(varr.get(i), IMSG_SEND_STATUS.IMSG_SEND_STATUS_SEND_FAILURE);
				}
			}
			
			if ( getNeedAutoResendMsg() == true) {
				return getMsgQueue().add(arr);
			}
		} else {

			return getMsgQueue().add(arr);
		}
		return false;
	}
	public boolean readUserMsg(long userID){
		isConnecting();
		return true;
	}
	
	/**
	 * timeout counts attempts, not time: with 2, there are at most two rounds, each an HTTP post
	 * of {"wrapper":params} that falls back to an RPC call on the current connection. Returns the
	 * first non-null reply, or null when offline or when every attempt fails.
	 */
	private String im_API_httpAndRpc_Requesting( String pURI, String wrapper, RPCBaseBean paras, int timeout){

		String string = null;
		if ( NetUtil.isConnected(BaseApplication.getAppContext()) == false ) {
			return string;
		}
		for(int i = timeout; i > 0; i--) {
			
			String url = DataManager.getInstance().getRmq_request_url()+pURI;  
			String jParams = paras.toJson();
			String msg = String.format("{\"%s\":%s}", wrapper, jParams);
			// http 直接get 不行再 rpc
            RequestBean params = new RequestBean(url, msg, 10, 10, BasicResponse.class, RequestBean.HttpMethod.POST);
            HttpUtil httpUtil = new HttpUtil();
            if ( httpUtil.httpPost(params.getUrl(), params.getData(), params.getAppType(), params.getTimeout(), null) == 0) {
            	    string = httpUtil.getResponseStr();
        	} else {
        		RPCClient rpcClient;
				try {

					rpcClient = new RPCClient(connection,getUserID());
	        		string = rpcClient.call(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
            if ( string != null ) {
            	return string;
            }
		}
		return string;	
	}	
	/**
	 * Returns an empty list when there is no reply, the reply does not parse, or success is not 1.
	 */
	public List<UserMsgSummery> getAllOfflineMessageSummery() {
		RPCSumaryBean requestBean = new RPCSumaryBean();
		requestBean.setsUID(getUserID());
		requestBean.setSearchUserId(getUserID());
		requestBean.setSenders(IMsg.getReadMsgFriendIds(MemberShipManager.getInstance().getUserId()));

		String string = im_API_httpAndRpc_Requesting("getOfflineMsgSummary.do", "offlineMsgSummary", requestBean,2);
		
		if ( string != null) {
			Type idsType = new TypeToken<RPCResponseBaseBean<ArrayList<RPCOfflineBean>>>(){}.getType();
			RPCResponseBaseBean info = null;
			try {
				info = new Gson().fromJson(string, idsType);
			}
			catch (Exception e) {
				return new ArrayList<UserMsgSummery>();
			}
			if (info == null || info.getSuccess() != 1) {
				return new ArrayList<UserMsgSummery>();
			}
			return (List<UserMsgSummery>) info.getData();
		}
		return new ArrayList<UserMsgSummery>();
	}
	/**
	 * MsgID is optional. Messages received here skip gap filling, and the reply timestamp is saved
	 * as server time.
	 */
	public boolean getPeerOfflineMessage(long sUID, String MsgID){
		RPCPeerOfflineBean requestBean = new RPCPeerOfflineBean();
		requestBean.setrUID(getUserID());
		requestBean.setsUID(sUID);
		if ( !TextUtils.isEmpty(MsgID) ) {
			requestBean.setMsgID(MsgID);
		}
		String string = im_API_httpAndRpc_Requesting("getPeerOfflineMessages.do", "peerOfflineMessages", requestBean, 2);
		if ( string != null) {
			Type idsType = new TypeToken<RPCResponseBaseBean<ArrayList<ClientStructureMessage>>>(){}.getType();
    		RPCResponseBaseBean<ArrayList<ClientStructureMessage>> info = new Gson().fromJson(string, idsType);

			if ( info.getSuccess() == 1) {
				receiveMsgs(info.getData(),false);
				Utils.saveServerTime(info.getTimestamp());
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	private boolean mIsGetPublicNoMessageLoop = false;
	/**
	 * Returns true when a loop is already running and false when this call started one. The loop
	 * fetches every 60 s and stops on logout, on stopGetPublicNoMsg or when the account changes.
	 */
	public synchronized boolean getPublicNoMessageLoop(final long userId){

		if(mIsGetPublicNoMessageLoop) {
			return true;
		}
    	mIsGetPublicNoMessageLoop = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
            	 while(mIsGetPublicNoMessageLoop &&  DataManager.getInstance().getBasicCurUser() != null) {
            		 
            		 httpGetPublicNoMessage(userId);
                 	try {
						Thread.sleep(1000 * 60);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                 	// 如果登陆的账号切换就停止拉取老账号的信息
                 	if(userId != MemberShipManager.getInstance().getUserId()) {
                 		break;
                 	}
            	 }
            	 mIsGetPublicNoMessageLoop = false;
            }
        }).start();
    	
    	return false;
	}
    /**
     * Stored per user, e.g. user 42 uses "LAST_GET_PUBLIC_NO_MSG_TIME_42".
     */
    public static String LAST_GET_PUBLIC_NO_MSG_TIME = "LAST_GET_PUBLIC_NO_MSG_TIME_";
	/**
	 * Asynchronous: returns once the request is queued, and the callback handles the reply. The
	 * reply maps sender IDs to message lists; a failed request is ignored.
	 */
	public synchronized void httpGetPublicNoMessage(final long userId) {
	   	 try {
	            String url = Constants.PRODUCT_PUBLIC_NO_URL;
	            JSONObject jsonObject = new JSONObject();
	            long lastGetTime = Preferences.getInstacne().getValues(LAST_GET_PUBLIC_NO_MSG_TIME + userId, 0l);
				jsonObject.put("uid", userId);
	            jsonObject.put("appVersion", Utils.getVerName(BaseApplication.getAppContext()));
	            jsonObject.put("language", Utils.getLanguage());
				jsonObject.put("serverkey", ((BaseApplication)BaseApplication.getAppContext()).isChinaVersion() ? "CN" : "EN");
				jsonObject.put("lastGetTime",lastGetTime);
	            OkHttpClientManager.getInstance().okhttpPost(url, jsonObject.toString(), new Callback() {
	                @Override
	                public void onFailure(Call call, IOException e) {
	                }
	
	                @Override
	                public void onResponse(Call call, Response response) {
	                	  try {
	                		  if(response == null || response.body() == null) {
	                			  return;
	                		  }
		                    String json = response.body().string();	
		                    if(TextUtils.isEmpty(json)) {
		                    	return;
		                    } 

		                    String data = json;
		                    Type idsType = new TypeToken<BasicResponse<HashMap<Integer, ArrayList<PublicNoMessage>>>>() {
		                    }.getType();
							// Fields named "id" are skipped while parsing, so a server "id" never
							// fills them.
							Gson gson = new GsonBuilder()
									.setExclusionStrategies(new ExclusionStrategy() {
										@Override
										public boolean shouldSkipField(FieldAttributes f) {
											return f.getName().equals("id");
										}

										@Override
										public boolean shouldSkipClass(Class<?> clazz) {
											return false;
										}
									}).create();
		                    BasicResponse<HashMap<Integer, ArrayList<PublicNoMessage>>> mBasicResponse = gson.fromJson(data, idsType);

	                		// A reply that arrives after an account switch is discarded, so it
	                		// cannot be stored under the new user.
	                		if(userId != MemberShipManager.getInstance().getUserId()) {
	                			return; // 抛弃以前用户逻辑处理
	                		}
	                  	  if(mBasicResponse.isSuccess()) {
	                  		// The timestamp is saved before the messages are processed, so the
	                  		// next fetch asks only for newer ones.
	                  		Preferences.getInstacne().setValues(LAST_GET_PUBLIC_NO_MSG_TIME + userId, mBasicResponse.getTimestamp());
	                  		HashMap<Integer, ArrayList<PublicNoMessage>> map = mBasicResponse.getData();
	                  		if(map == null || map.isEmpty()) {
	                  			return;
	                  		}
	                  		Set<Integer> keySets = map.keySet();	
	                  		for(Integer sUID : keySets) {
	        					  ArrayList<PublicNoMessage> list = map.get(sUID);
	        					  receivePublicNoMsg(userId, sUID, list);
	        				  }
	                  	  }

		              }catch (Exception e) {
	                	  }
	                }
	            });
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	}
	

	/**
	 * Message ID is publicNoMessageId + "_" + rUID, e.g. 9 and 42 give "9_42". Type 1 becomes an
	 * image whose text serves as thumb and file name. A failed insert skips both the listeners and
	 * the avatar check for that message.
	 */
	private void receivePublicNoMsg(long rUID, int sUID, ArrayList<PublicNoMessage> list) {
		if(list == null || list.isEmpty()) {
			return;
		}
		
    	ArrayList<IChatListener> listeners = getChatListeners();
    	long hasAvenLastTime = 0;
    	PublicNoMessage lastAvenMsg = null;
  		Iterator<PublicNoMessage> iterator = list.iterator();
  		 while(iterator.hasNext()) {
			  PublicNoMessage publicNoMessage = iterator.next();
			  publicNoMessage.setMsgID(publicNoMessage.getPublicNoMessageId() + "_" + rUID);
			  if(publicNoMessage.getType() == 1) {
				  publicNoMessage.setMessageType(MES_TYPE.PUBLIC_NO_IMAGE_MSG_TYPE);
				  publicNoMessage.setThumb(publicNoMessage.getText());
				  publicNoMessage.setfName(publicNoMessage.getText());
			  }
			  
			  publicNoMessage.setrUID(rUID);
			  publicNoMessage.setsUID(sUID);
			  publicNoMessage.setCliTime(publicNoMessage.getStartTime());
			  publicNoMessage.setSvrTime(publicNoMessage.getStartTime());
      		try {
        			DatabaseFactory.getDBOper().insertPublicNoMsg(publicNoMessage);
         		}catch (Exception e) {
         			continue;
      		}
  			// Of the messages with actionType > 0, the latest startTime decides the avatar: action
  			// 1 sets status 2, any other sets 3, and the user is then saved.
  			if(publicNoMessage.getActionType() > 0 && publicNoMessage.getStartTime() > hasAvenLastTime) {
				lastAvenMsg = publicNoMessage;
				hasAvenLastTime = lastAvenMsg.getStartTime();
			}
			for(int i = 0; i < listeners.size(); i++) {
      			listeners.get(i).receiveMsg(publicNoMessage);
  			}
  		 }
    	
    	if(lastAvenMsg != null  &&  lastAvenMsg.getActionType() > 0){
    		BasicUser basicUser = DataManager.getInstance().getBasicCurUser();
    		if(lastAvenMsg.getActionType() == 1) {
    			basicUser.setAvatarStatu(2); 
    		} else {
    			basicUser.setAvatarStatu(3);
    		}
			DataManager.getInstance().saveMyUserInfo(basicUser);
		}
	}
	
	/**
	 * The loop sees this only after its current 60 s sleep.
	 */
	public void stopGetPublicNoMsg(){
		mIsGetPublicNoMessageLoop = false;
	}


	/**
	 * Blocking call. With no stored time, the pull starts from the current server time, so older
	 * messages are not fetched. On success the messages skip gap filling and the reply timestamp
	 * is stored.
	 */
	public void httpGetUnReceiverMessage(long sUID){
         String url = Constants.PRODUCT_GET_MSG_URL;
           JSONObject jsonObject = new JSONObject();
   	 try {
           long times = Preferences.getInstacne().getValues(LAST_GET_MSG_TIME, 0l);
           if ( times == 0) {
        	   times = Utils.getCurrentServerTime();
           }
			jsonObject.put("sUID", sUID);
			jsonObject.put("lastTime", times);
           RequestBean params = new RequestBean(url, jsonObject.toString(), 10, 10, BasicResponse.class, RequestBean.HttpMethod.POST);
           HttpUtil httpUtil = new HttpUtil();
           int ret = httpUtil.httpPost(params.getUrl(), params.getData(), params.getAppType(), params.getTimeout(), null);
           String result = httpUtil.getResponseStr();
           if (ret == 0 && !TextUtils.isEmpty(result)) {
                    Type idsType = new TypeToken<RPCResponseBaseBean<ArrayList<ClientStructureMessage>>>() {
                    }.getType();
                    RPCResponseBaseBean<ArrayList<ClientStructureMessage>> mBasicResponse = new Gson().fromJson(result, idsType);
              	  if(mBasicResponse != null && mBasicResponse.getSuccess() == 1) {
             			receiveMsgs(mBasicResponse.getData(),false);
             			Preferences.getInstacne().setValues(LAST_GET_MSG_TIME, mBasicResponse.getTimestamp());
              	  }
           }
           
       } catch (JSONException e) {
           e.printStackTrace();
       } catch (JsonSyntaxException e) {
           e.printStackTrace();
       }
	}
	
	/**
	 * Asks for specific missing sequence numbers and returns an empty list, never null, on any
	 * failure or empty reply.
	 */
	protected ArrayList<ClientStructureMessage> getPeerMissMessage(long sUID, ArrayList<Long> seqArr){
		RPGetMissMsgBean requestBean = new RPGetMissMsgBean();
		requestBean.setsUID(sUID);
		requestBean.setrUID(getUserID());
		requestBean.setrSeqNums(seqArr);
		String string = im_API_httpAndRpc_Requesting("getMissingMsssages.do", "missingMsssages", requestBean, 2);
		
		if ( string != null) {
			Type idsType = new TypeToken<RPCResponseBaseBean<ArrayList<ClientStructureMessage>>>(){}.getType();
    		RPCResponseBaseBean<ArrayList<ClientStructureMessage>> info = new Gson().fromJson(string, idsType);
			if ( info.getSuccess() == 1) {
				ArrayList<ClientStructureMessage> arr = info.getData();
				if ( arr != null )
					return arr;
				else {
					return new ArrayList<ClientStructureMessage>();	
				}
			} else {
				return new ArrayList<ClientStructureMessage>();	
			}		
		} return new ArrayList<ClientStructureMessage>();	
	}	
}

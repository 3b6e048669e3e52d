/*
 * Relays messages between applications like Intercom, but moves failed messages to two separate
 * fail queues served by their own workers. Send workers and fail-send workers both post JSON to
 * addr through send. Any send failure goes to sendMsgFailQueue. A receive failure in a normal
 * worker moves the message to receiveMsgFailQueue with no pause. The fail-receive workers retry
 * with a 2-second pause. Fresh messages keep flowing through the main queues while failed ones are
 * retried apart from them.
 */
package com.eltevel.utils.intercom;

import com.eltevel.utils.asynlog.AsynWriterService;
import com.eltevel.utils.client.HTTPLongClient;
import com.eltevel.utils.thread.MyThreadFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 用于应用之间的通讯。 使用线程安全的队列{@link #sendMsgQueue}和{@link #receiveMsgQueue}互相传递必要的通讯。
 */
public abstract class Intercom2<T extends InnerMsg> {
	/**
	 * Logging goes to the Intercom category, shared with Intercom.
	 */
	private static final Logger log = Logger.getLogger(Intercom.class);
	private static final int DEFAULT_THREAD_SIZE = 2;
	private static final int DEFAULT_FAIL_DEAL_THREAD_SIZE = 1;
	private static final int DEFAULT_HTTP_CONNECTTIMEOUT = 2000;
	private static final int DEFAULT_HTTP_SOTIMEOUT = 1000;
	private ExecutorService es = null;
	private ArrayBlockingQueue<T> sendMsgQueue = null;
	private ArrayBlockingQueue<T> receiveMsgQueue = null;
	private ArrayBlockingQueue<T> receiveMsgFailQueue = null;
	private ArrayBlockingQueue<T> sendMsgFailQueue = null;
	private AsynWriterService<T> asynWriterService = null;
	private HTTPLongClient httpLongClient;
	private String appName;
	private String addr;

	/**
	 * 构造函数。
	 * 
	 * @param maxQueueSize
	 *            队列大小
	 * @param addr
	 *            内部通讯的对方服务地址
	 * @param appName
	 *            自己的应用名称
	 */
	public Intercom2(int maxQueueSize, String addr, String appName) {
		// The defaults give 2 send, 2 receive and 1 fail worker per fail queue, a pool of 6
		// threads.
		this(maxQueueSize, DEFAULT_HTTP_CONNECTTIMEOUT, DEFAULT_HTTP_SOTIMEOUT,
				addr, appName, DEFAULT_THREAD_SIZE, DEFAULT_THREAD_SIZE,
				DEFAULT_FAIL_DEAL_THREAD_SIZE);
	}

	/**
	 * 构造函数。
	 * 
	 * @param maxQueueSize
	 *            队列大小
	 * @param sendMsgThreadSize
	 *            发送消息的线程数
	 * @param receiveMsgThreadSize
	 *            接受消息的线程数
	 * @param addr
	 *            内部通讯的对方服务地址
	 * @param appName
	 *            自己的应用名称
	 */
	public Intercom2(int maxQueueSize, int connectTimeout, int soTimeout,
			String addr, String appName, int sendMsgThreadSize,
			int receiveMsgThreadSize, int dealFailThreadSize) {
		this.addr = addr;
		this.appName = appName;
		sendMsgQueue = new ArrayBlockingQueue<T>(maxQueueSize, true);
		receiveMsgQueue = new ArrayBlockingQueue<T>(maxQueueSize, true);
		// The fail queues have a fixed capacity of 10000, independent of maxQueueSize.
		sendMsgFailQueue = new ArrayBlockingQueue<T>(10000, true);
		receiveMsgFailQueue = new ArrayBlockingQueue<T>(10000, true);
		httpLongClient = HTTPLongClient.newInstance(connectTimeout, soTimeout);
		asynWriterService = new AsynWriterService<T>();
		// dealFailThreadSize is not checked. With 0, no fail workers start, and failed messages
		// pile up until the 10000 limit makes offer drop them.
		if (sendMsgThreadSize <= 0 || receiveMsgThreadSize <= 0) {
			throw new RuntimeException(
					"sendThreadNum and receiveThreadNum must be more than 0.");
		}
		// Every worker loops forever and needs its own thread. With the defaults this is 2 + 2 +
		// 1*2 = 6.
		es = Executors.newFixedThreadPool(sendMsgThreadSize
				+ receiveMsgThreadSize + dealFailThreadSize * 2,
				new MyThreadFactory("InnerCommunication"));
		for (int index = 0; index < dealFailThreadSize; index++) {
			es.submit(new DealFailSendMsgThread());
			es.submit(new DealFailReceiveMsgThread());
		}
		for (int index = 0; index < sendMsgThreadSize; index++) {
			es.submit(new SendMsgThread());
		}
		for (int index = 0; index < receiveMsgThreadSize; index++) {
			es.submit(new ReceiveMsgThread());
		}

	}

	/**
	 * 用于增加处理失败的消息
	 * 
	 * @param msg
	 */
	public void addFailReceiveMsg(T msg) {
		if (msg != null) {
			// offer drops the message silently once 10000 failures are queued.
			receiveMsgFailQueue.offer(msg);
			if (log.isInfoEnabled()) {
				log.info("addFailReceiveMsg size=" + receiveMsgFailQueue.size());
			}
		}
	}

	/**
	 * 用于增加发送失败的消息
	 * 
	 * @param msg
	 */
	public void addFailSendMsg(T msg) {
		if (msg != null) {
			// The message is written to asynWriterService each time it fails, as well as once in
			// addSendMsg.
			asynWriterService.write(msg);
			sendMsgFailQueue.offer(msg);
			if (log.isInfoEnabled()) {
				log.info("addFailSendMsg size=" + sendMsgFailQueue.size());
			}
		}
	}

	/**
	 * 用于增加接收的消息
	 * 
	 * @param msg
	 */
	public void addReceiveMsg(T msg) {
		if (msg != null) {
			receiveMsgQueue.offer(msg);
			if (log.isInfoEnabled()) {
				log.info("receiveMsgQueue size=" + receiveMsgQueue.size());
			}
		}
	}

	/**
	 * 用于增加发送消息。
	 * 
	 * @param msg
	 */
	public void addSendMsg(T msg) {
		if (msg != null) {
			asynWriterService.write(msg);
			sendMsgQueue.offer(msg);
			if (log.isInfoEnabled()) {
				log.info("sendMsgQueue size=" + sendMsgQueue.size());
			}
		}
	}

	/**
	 * The getSize methods return a snapshot that other workers may change right away.
	 */
	public int getReceiveFailMsgQueueSize() {
		return receiveMsgFailQueue.size();
	}

	public int getReceiveMsgQueueSize() {
		return receiveMsgQueue.size();
	}

	public int getSendMsgFailQueueSize() {
		return sendMsgFailQueue.size();
	}

	public int getSendMsgQueueSize() {
		return sendMsgQueue.size();
	}

	/**
	 * 接受到消息后的动作
	 * 
	 * @param msg
	 */
	public abstract void receive(T msg);

	/**
	 * 用于发送消息
	 * 
	 * @param msg
	 */
	public void send(T msg) {
		String msgJson = msg.toJson();
		if (log.isDebugEnabled()) {
			log.debug("InnerCommunication send  msg. msg=" + msgJson);
		}
		Map<String, Object> postParameters = new HashMap<String, Object>();
		postParameters.put("app", appName);
		postParameters.put("msg", msgJson);
		try {
			httpLongClient.geturlcontent(addr, false, postParameters, "utf8");
		} catch (Exception e) {
			// Both SendMsgThread and DealFailSendMsgThread call send, so a retry that fails again
			// goes back to sendMsgFailQueue.
			addFailSendMsg(msg);
			log.error("SendMsgThread error, msg=" + msgJson, e);
			try {
				// Only the worker that hit the failure pauses; other workers keep going.
				Thread.currentThread().sleep(2000);
			} catch (InterruptedException ie) {
				log.error(Thread.currentThread().getName()
						+ " SendMsgThread is interrupted", ie);
			}

		}
	}

	/**
	 * 处理接收失败的的线程
	 */
	class DealFailReceiveMsgThread implements Runnable {
		@Override
		public void run() {
			while (true) {
				T msg = null;
				try {
					msg = receiveMsgFailQueue.poll(1, TimeUnit.HOURS);
				} catch (InterruptedException e) {
					log.error(Thread.currentThread().getName()
							+ " DealFailReceiveMsgThread is interrupted", e);
				}
				if (msg != null) {
					try {
						// On failure the message is put back on receiveMsgFailQueue and this
						// worker sleeps 2 seconds. The message is retried until receive succeeds
						// or the fail queue is full.
						receive(msg);
					} catch (Exception e) {
						addFailReceiveMsg(msg);
						log.error(" DealFailReceiveMsgThread error:receiveMsg="
								+ msg.toJson(), e);
						try {
							Thread.currentThread().sleep(2000);
						} catch (InterruptedException ie) {
							log.error(Thread.currentThread().getName()
									+ " DealFailReceiveMsgThread is interrupted", ie);
						}
					}
				}
			}
		}
	}

	/**
	 * 处理发送失败的消息线程
	 */
	class DealFailSendMsgThread implements Runnable {
		@Override
		public void run() {
			while (true) {
				T msg = null;
				try {
					// send does the requeuing on failure, so this loop only polls and delegates.
					msg = sendMsgFailQueue.poll(1, TimeUnit.HOURS);
				} catch (InterruptedException e) {
					log.error(Thread.currentThread().getName()
							+ " DealFailSendMsgThread is interrupted", e);
				}
				if (msg != null) {
					send(msg);
				}
			}

		}
	}

	/**
	 * 处理接收到的消息
	 */
	class ReceiveMsgThread implements Runnable {
		@Override
		public void run() {
			while (true) {
				T msg = null;
				try {
					msg = receiveMsgQueue.poll(1, TimeUnit.HOURS);
				} catch (InterruptedException e) {
					log.error(Thread.currentThread().getName()
							+ " ReceiveMsgThread is interrupted", e);
				}
				if (msg != null) {
					try {
						receive(msg);
					} catch (Exception e) {
						// With no sleep here, this worker moves straight on to the next fresh
						// message; the delayed retries happen in DealFailReceiveMsgThread.
						addFailReceiveMsg(msg);
						log.error(" deal receive msg error:receiveMsg="
								+ msg.toJson(), e);
					}
				}
			}
		}
	}

	/**
	 * 发送消息的线程
	 */
	class SendMsgThread implements Runnable {
		@Override
		public void run() {
			while (true) {
				T msg = null;
				try {
					// Idle polls time out after an hour and return null, and the loop polls again.
					msg = sendMsgQueue.poll(1, TimeUnit.HOURS);
				} catch (InterruptedException e) {
					log.error(Thread.currentThread().getName()
							+ " SendMsgThread is interrupted", e);
				}
				if (msg != null) {
					send(msg);
				}
			}

		}
	}
}

/*
 * Relays messages between applications through two bounded queues. Callers enqueue outgoing
 * messages with addSendMsg and incoming ones with addReceiveMsg, and the constructor starts
 * looping workers that drain each queue. Send workers post each message's JSON, together with
 * appName, over HTTP to addr. Receive workers hand each message to the subclass's receive. A
 * failure in either path logs the error, puts the message back on the same queue and pauses that
 * worker for 2 seconds. The message is retried until it succeeds or a full queue drops it.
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
public abstract class Intercom<T extends InnerMsg> {
	private static final Logger log = Logger.getLogger(Intercom.class);
	private static final int defaultThreadSize = 3;
	private static final int defaultHttpConnectTimeout = 2000;
	private static final int defaultHttpSoTimeout = 1000;
	private ExecutorService es = null;
	private ArrayBlockingQueue<T> sendMsgQueue = null;
	private ArrayBlockingQueue<T> receiveMsgQueue = null;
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
	public Intercom(int maxQueueSize, String addr, String appName) {
		// Defaults give 3 send and 3 receive workers, with a 2000 connect timeout and a 1000
		// socket timeout passed to HTTPLongClient.
		this(maxQueueSize, defaultThreadSize, defaultHttpConnectTimeout,
				defaultHttpSoTimeout, addr, appName);
	}

	/**
	 * 构造函数。
	 * 
	 * @param maxQueueSize
	 *            队列大小
	 * @param threadSize
	 *            线程数
	 * @param addr
	 *            内部通讯的对方服务地址
	 * @param appName
	 *            自己的应用名称
	 */
	public Intercom(int maxQueueSize, int threadSize, int connectTimeout,
			int soTimeout, String addr, String appName) {
		this.addr = addr;
		this.appName = appName;
		// Fair queues hand blocked threads their turn in FIFO order. maxQueueSize must be
		// positive, or ArrayBlockingQueue throws IllegalArgumentException.
		sendMsgQueue = new ArrayBlockingQueue<T>(maxQueueSize, true);
		receiveMsgQueue = new ArrayBlockingQueue<T>(maxQueueSize, true);
		httpLongClient = HTTPLongClient.newInstance(connectTimeout, soTimeout);
		asynWriterService = new AsynWriterService<T>();
		// Each worker loops forever, so every worker needs its own pool thread; threadSize 3 gives
		// 6 threads. threadSize 0 makes newFixedThreadPool throw IllegalArgumentException.
		es = Executors.newFixedThreadPool(threadSize * 2,
				new MyThreadFactory("InnerCommunication"));
		for (int index = 0; index < threadSize; index++) {
			es.submit(new SendMsgThread());
			es.submit(new ReceiveMsgThread());
		}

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
	public Intercom(int maxQueueSize, int connectTimeout, int soTimeout,
			String addr, String appName, int sendMsgThreadSize,
			int receiveMsgThreadSize) {
		this.addr = addr;
		this.appName = appName;
		sendMsgQueue = new ArrayBlockingQueue<T>(maxQueueSize, true);
		receiveMsgQueue = new ArrayBlockingQueue<T>(maxQueueSize, true);
		httpLongClient = HTTPLongClient.newInstance(connectTimeout, soTimeout);
		asynWriterService = new AsynWriterService<T>();
		// The counts are checked only after the queues, client and writer are built.
		if (sendMsgThreadSize <= 0 || receiveMsgThreadSize <= 0) {
			throw new RuntimeException(
					"sendThreadNum and receiveThreadNum must be more than 0.");
		}
		// The pool size is the sum of both counts, so no submitted worker waits unstarted.
		es = Executors.newFixedThreadPool(sendMsgThreadSize
				+ receiveMsgThreadSize, new MyThreadFactory(
				"InnerCommunication"));
		for (int index = 0; index < sendMsgThreadSize; index++) {
			es.submit(new SendMsgThread());
		}
		for (int index = 0; index < receiveMsgThreadSize; index++) {
			es.submit(new ReceiveMsgThread());
		}

	}

	/**
	 * 用于增加接收的消息
	 * 
	 * @param msg
	 */
	public void addReceiveMsg(T msg) {
		if (msg != null) {
			// offer never blocks; when the queue already holds maxQueueSize messages, this message
			// is dropped and the false result is ignored.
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
			// Every call writes the message to asynWriterService, retries from send included. A
			// message that fails twice is written three times.
			asynWriterService.write(msg);
			sendMsgQueue.offer(msg);
			if (log.isInfoEnabled()) {
				log.info("sendMsgQueue size=" + sendMsgQueue.size());
			}
		}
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
		// msg must be non-null; the workers only pass non-null messages.
		String msgJson = msg.toJson();
		if (log.isDebugEnabled()) {
			log.debug("InnerCommunication send  msg. msg=" + msgJson);
		}
		Map<String, Object> postParameters = new HashMap<String, Object>();
		postParameters.put("app", appName);
		postParameters.put("msg", msgJson);
		try {
			// The response is ignored; only an exception counts as a failure.
			httpLongClient.geturlcontent(addr, false, postParameters, "utf8");
		} catch (Exception e) {
			// Requeuing goes through addSendMsg, so the message is written to asynWriterService
			// again and may be dropped if the queue is full.
			addSendMsg(msg);
			log.error("SendMsgThread error, msg=" + msgJson, e);
			try {
				// sleep is static, so this pauses the calling worker for 2 seconds before it polls
				// again.
				Thread.currentThread().sleep(2000);
			} catch (InterruptedException ie) {
				log.error(Thread.currentThread().getName()
						+ " SendMsgThread is interrupted", ie);
			}

		}
	}

	/**
	 * 发送消息的线程
	 */
	class SendMsgThread implements Runnable {
		@Override
		public void run() {
			// An interrupt is only logged and polling resumes, so this loop has no exit path.
			while (true) {
				T msg = null;
				try {
					// When idle, the one-hour timeout returns null and the loop simply polls
					// again.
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
						// Several receive workers can call receive at the same time on different
						// messages.
						receive(msg);
					} catch (Exception e) {
						// A failed receive puts the message back on the receive queue, and the
						// 2-second sleep spaces out retries from this thread, as send does.
						addReceiveMsg(msg);
						log.error(" deal receive msg error:receiveMsg="
								+ msg.toJson(), e);
						try {
							Thread.currentThread().sleep(2000);
						} catch (InterruptedException ie) {
							log.error(Thread.currentThread().getName()
									+ " ReceiveMsgThread is interrupted", ie);
						}
					}
				}
			}
		}
	}
}

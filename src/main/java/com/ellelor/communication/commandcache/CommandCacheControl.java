/*
 * Runs commands for one device one at a time. The head of the queue is the running command, its
 * callback is invoked to send it, and a timer limits how long it waits for a reply. onNotify moves
 * the queue on when a notification's action is one the head expects or is the timeout action, and
 * empties it on the error action. CommandTimeoutTask moves the queue on by itself when no such
 * action arrives.
 */
package com.ellelor.communication.commandcache;

import com.ellelor.communication.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 
 * 即时缓存队列.
 * 
 */
public class CommandCacheControl {
	
	/**  TAG  **/
	private String logTag;
	
	/**  MAC  **/
	private String mac;
	
	/**  错误状态action  **/
	private String errorAction;
	
	/**  指令队列  **/
	private Queue<CommandEntry> commandQueue = new ConcurrentLinkedQueue<CommandEntry>();
	
	/**  指令超时定时器 */
	private Timer timer;
	/** 指令超时任务  **/
	public CommandTimeoutTask timeoutTask = new CommandTimeoutTask();	
	
	/**
	 * 
	 * 执行指令队列里的指令.
	 * 
	 */
	public class CommandEntry {
		/**
		 * Actions that finish this command; any one of them ends it in onNotify.
		 */
		private List<String> actions = new ArrayList<String>();
		private CommandCacheInterface callback;
		/**
		 * Wait time in milliseconds. Zero or less means no timer is scheduled.
		 */
		private long timeout = 2 * 1000;

		public CommandEntry(List<String> actions,long timeout, CommandCacheInterface callback) {
			this.actions = actions;
			this.callback = callback;
			this.timeout = timeout;
		}
		
		public List<String> getActions() {
			return actions;
		}
		
		public CommandCacheInterface getCallback() {
			return callback;
		}
		
		
	}
	
	/**
	 * 
	 * 初始化队列.
	 * @param mmac      设备MAC
	 * @param mlog_tag  设备名称
	 * @param merrorAction  错误状态
	 * 
	 */
	public CommandCacheControl(String mmac,String mlog_tag,String merrorAction) {
		this.logTag = mlog_tag;
		this.mac = mmac;
		this.errorAction = merrorAction;
		timer=new Timer();
	}
	
	
	/**
	 * 
	 * 新增指令到队列.
	 * @param actions
	 * @param timeout     超时时间, -1 for none
	 * @param callback    回调
	 * 
	 */
	public synchronized void commandExecuteInsSet(List<String> actions,long timeout, CommandCacheInterface callback) {
		
		Log.p("CommandCacheControl", Log.Level.VERBOSE,
				"commandExecuteInsSet","Action = " + actions.get(0), " Queen Size =" + commandQueue.size(),logTag);
		
		CommandEntry commandEntry = new CommandEntry(actions,timeout, callback);
		
		// The new command starts at once only when the queue was empty. Otherwise it waits until
		// onNotify or the timeout task removes the entries ahead of it.
		if (commandQueue.isEmpty()) {
			commandQueue.offer(commandEntry);
			callback.commandListener();
			// A TimerTask cannot be scheduled twice, so a fresh task replaces the old one before
			// each schedule.
			timeoutTask = resetTimeoutTask(timeoutTask);
			if(commandEntry.timeout>0){
				timer.schedule(timeoutTask, commandEntry.timeout);
			}
			
		} else {
			commandQueue.offer(commandEntry);
		}
	}
	
	/**
	 * 
	 * 执行下一指令.
	 * 
	 */
	private void executeNext() {
		if (commandQueue.size() > 0) {
			// Peek keeps the running command at the head, so onNotify can match against its
			// actions. With no callback, the head stays queued with no timer until a matching,
			// error or timeout action arrives.
			CommandEntry commandEntry = commandQueue.peek();
			CommandCacheInterface callback = commandEntry.getCallback();
			if (callback != null) {
				callback.commandListener();
				timeoutTask = resetTimeoutTask(timeoutTask);
				if(commandEntry.timeout>0){
					timer.schedule(timeoutTask, commandEntry.timeout);
				}
				
			}
		}
	}
	
	/**
	 * 
	 * 解包得到action指令
	 * 
	 * @param action
	 */
	public void onNotify(String packetId,String action, String message) {
		// For a head that expects actions X and Y, a Y notification removes it and starts the next
		// command, while Z leaves the queue alone.
		boolean endsHead = commandQueue.size() > 0 && commandQueue.peek().getActions().contains(action);
		// Another command's notification leaves the head and its timeout as they are.
		if (!endsHead && !action.equals(errorAction) && !action.equals("action_communication_timeout")) {
			return;
		}
		if (timeoutTask != null) {
			timeoutTask.cancel();
		}
		// The error action empties the whole queue and starts nothing; the pending timeout was
		// already cancelled above.
		if (action.equals(errorAction)) {
			Log.p("CommandCacheControl", Log.Level.WARN,"ERROR NUM CallBack notifyInfoClass.message="
			+ message);
			clearQueue();
		} else if (action.equals("action_communication_timeout")) {// 超时之后 移除命令走执行下一条
			// The timeout action drops the head and starts the next command; an empty queue is
			// left alone.
			if (commandQueue.size() > 0) {
				commandQueue.poll();
				executeNext();
			}
			
		} else {
			commandQueue.poll();
			executeNext();
		}
	}
	
	/**
	 * 
	 * 清空指令队列.
	 * 
	 */
	public void clearQueue() {
		
		// Clearing does not cancel a scheduled timeout. If it fires, the task finds an empty queue
		// and only logs.
		if(commandQueue.isEmpty()){
			return;
		}
		
		commandQueue.clear();
	}
	
	/**
	 * 获取指令队列
	 */
	public Queue<CommandEntry> getQueue() {
		return commandQueue;
	}

	
	/**
	 * 重置指令任务
	 */
	public CommandTimeoutTask resetTimeoutTask(CommandTimeoutTask timeoutTask) {
		// Cancels the old task, if any, and returns a new unscheduled one; the caller must store
		// and schedule it.
		if (timeoutTask!=null) {
			timeoutTask.cancel();
		}
		return new CommandTimeoutTask();
	}

	/**
	 * 
	 * 超时任务线程.
	 * 
	 */
	class CommandTimeoutTask extends TimerTask {
		@Override
		public void run() {
			
			Log.p("CommandCacheControl", Log.Level.VERBOSE, "Cache TimeOut", logTag);
			
			// With more than one command, the timed-out head is dropped and the next one started.
			// With one or none left, the queue is emptied.
			if (commandQueue.size() > 1) {
				Log.p("CommandCacheControl", Log.Level.VERBOSE, "__Cache TimeOut", "* time out *  ["+ commandQueue.size()+"] command left in queue");
				commandQueue.poll();
				executeNext();
			} else if(commandQueue.size()==1){
				clearQueue();
			}
			else{
				clearQueue();
				Log.p("CommandCacheControl", Log.Level.VERBOSE, "__Cache TimeOut", "* time out * command finish in queue");
			}
		}
	}
	
}

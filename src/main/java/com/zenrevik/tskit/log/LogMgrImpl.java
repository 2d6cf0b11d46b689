/*
 * Builds real-time log records and hands them to LogSender for upload, and manages the client log
 * file that is later sent in bulk. start() must run first: it rolls act.log over to act.log.out
 * when a send is due, opens a java.util.logging file handler on act.log, starts the sender thread
 * and attaches a LogSenderObserver for send results. logRealMsg filters and classifies a record,
 * applies a per-window cap to error records, formats it with buildLogMessage and queues it.
 * sendClientLog uploads act.log.out when LogDef says a send is due. The cap's counter and window
 * start live in ConfMgr under appconfig.
 */
package com.zenrevik.tskit.log;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;

import com.zenrevik.tskit.App;
import com.zenrevik.tskit.config.ConfMgr;
import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.global.DeviceInfo;
import com.zenrevik.tskit.utils.DirUtils;
import com.zenrevik.tskit.utils.NetworkStateUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class LogMgrImpl {
	private LogSenderObserver observer = null;
	private LogSender logSender = null;
	
	public void start() {
		// Rolling over before setupFileLogger opens its handler means the rename happens before
		// act.log is held open for appending.
		checkRenameLogFile();
		setupFileLogger();
		
		// A repeated start reuses the existing sender; LogSender.start itself only starts its
		// thread when it is not alive.
		if (null == logSender) {
			logSender = new LogSender();
		}
		logSender.start();
		
		// A new observer is made on every call, and its attachment to OBSERVER_LOGSENDER is posted
		// through asyncRun rather than done inline.
		observer = new LogSenderObserver();
		MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
			public void call() {
				MessageManager.getInstance().attachMessage(MessageID.OBSERVER_LOGSENDER, observer);
			}
		});
	}

	/**
	 * True once start() has prepared the log sender.
	 */
	public boolean isEnabled() {
		return logSender != null;
	}

	/**
	 * 发送实时日志
	 */
	public boolean logRealMsg(String label, String strDetail, int err) {
		// An empty label rejects the record, while a null detail is only treated as empty.
		if (TextUtils.isEmpty(label)) {
			LogMgr.logWarn("LogMgrImpl", "[logRealMsg] bad params");
			return false;
		}

		if (strDetail == null) {
			strDetail = "";
		}
		
		// Records are refused with false until start() has created the sender.
		if (logSender == null) {
			LogMgr.logWarn("LogMgrImpl", "[logRealMsg] log sender has not been prepared");
			return false;
		}
		//错误日志数量上限
		long max=ConfMgr.getLongValue("appconfig","ERROR_LOG_COUNT",30L);
		//当天错误日志数量
		long num = ConfMgr.getLongValue("appconfig", "error_log_num",0L);
		String type = label;
		// Only a nonzero err outside the listed codes (2, 3, 4, 5, 101, 404, 903), for a label
		// LogDef treats as immediate, can be promoted to ERROR_LOG; every other record keeps its
		// label as its type.
		if (err != 0 && err!=2 && err!=3 && err!=4 && err!=903 && err!=404 && err!=5 && err!=101 && LogDef.isImmediateLogType(label)) {
			long lastTime = ConfMgr.getLongValue("appconfig", "error_log_last_time", 0L);
			//首先判断是否过一天,错误日志数量都要清零
			if ((System.currentTimeMillis() - lastTime) >= 1000l * 3600 * 24) {
				//更新错误日志数量
				ConfMgr.setLongValue("appconfig", "error_log_num", 0L, false);
				//记录当前的时间
				ConfMgr.setLongValue("appconfig", "error_log_last_time", System.currentTimeMillis(), false);
				// The local copy must be reset too, or the stale count would still be compared
				// with max below.
				num = 0;
			}
			// The check is inclusive: with the default max of 30, records seen at num 0 through 30
			// are promoted, which is 31 error records per window.
			if(num<=max) {
				// 提升到优先发送
				type = LogDef.LogType.ERROR_LOG.name();
			}
		}

		//错误日志类型特殊处理
		boolean isPrintableAndSendable;
		String actLabel = label;
		// Error records bump the stored counter to num+1 before the cap check, so even a capped
		// record is counted.
		if (LogDef.isErrorLog(type)) {
			// Error code 999 gives the action label a TO suffix.
			if(err==999) {
				actLabel=label+"TO";
			}
			ConfMgr.setLongValue("appconfig", "error_log_num",num+1, false);
			// Because promotion needs num <= max, this branch is reached only when the label
			// itself already names an error log type; such a record becomes an EXLIMIT record
			// whose detail is the limit, e.g. LIMIT:30, and the window start moves to now.
			if(num>max){
				ConfMgr.setLongValue("appconfig", "error_log_last_time", System.currentTimeMillis(), false);
				actLabel="EXLIMIT";
				strDetail= "LIMIT:"+max;
			}
			isPrintableAndSendable = true;
		} else {
			// Non-error records are dropped entirely unless LogDef.isSendAllowedOnNetwork accepts
			// their type.
			boolean reportable = LogDef.isSendAllowedOnNetwork(type);
			if (!reportable) {
				// 不发送日志，直接返回
				LogMgr.logDebug("LogMgrImpl", "[logRealMsg] 不需要记录日志：" + type);
				return false;
			}

			// Besides error records, only PLAY_MUSIC records are also copied to the local
			// service-level file below.
			isPrintableAndSendable = type.equals(LogDef.LogType.PLAY_MUSIC.name());
		}

		StringBuilder logPackage = buildLogMessage(type, actLabel, strDetail, err);
		// buildLogMessage returns null only for an empty type or label.
		if (logPackage == null) {
			LogMgr.logError("LogMgrImpl", "[logRealMsg] format error");
			return false;
		}
		String strContent = logPackage.toString();
		LogMgr.logDebug("LogMgrImpl", "[logRealMsg] " + strContent);
		// 写入日志文件
		if(App.debuggable && isPrintableAndSendable) {
			// In debuggable builds the record is appended as one line to servicelevel.log.out;
			// seeking to the current length puts each write at the end, and an IO failure only
			// prints the trace without stopping the upload.
			File serviceLevelFile = new File(DirUtils.getDirPath(11) + "servicelevel.log.out");
			try {
				String b = strContent + "\n";
				RandomAccessFile rFile = new RandomAccessFile(serviceLevelFile, "rw");
				try {
					rFile.seek(rFile.length());
					rFile.writeBytes(b);
				} finally {
					rFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Real-time records always take the non-priority path; the result says only whether the
		// message was queued, not whether it was delivered.
		return logSender.enqueueLog(strContent, false);
	}

	/**
	 * 发送客户端日志
	 * @return true：发送客户端日志
	 */
	public boolean sendClientLog() {
		// 参数检查
		if (null == logSender) {
			LogMgr.logDebug("LogMgrImpl", "[sendClientLog] sender is null");
			return false;
		}

        // act.log.out is the rolled-over copy of act.log made by checkRenameLogFile; a missing or
        // empty file means there is nothing to send.
        File clientLogFile = new File(DirUtils.getDirPath(11) + "act.log.out");
		if (!clientLogFile.exists() || clientLogFile.length() == 0) {
			LogMgr.logDebug("LogMgrImpl", "[sendClientLog] file not exists or empty");
			return false;
		}

		// 是否当天发送过
		if (!LogDef.isClientLogDue()) {
			LogMgr.logDebug("LogMgrImpl", "[sendClientLog] has send client log in one day");
			return false;
		}
		// The attempt is recorded before the upload runs, so it is marked whatever the outcome;
		// onLogSent records a success separately.
		LogDef.markSendAttempt();

		LogMgr.logDebug("LogMgrImpl", "[sendClientLog] create thread to send client log");
		// True here only means the upload job was queued; the real result arrives later through
		// LogSenderObserver.onLogSent.
		return logSender.sendClientLogAsync(clientLogFile);
	}

	///////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * 检测是否需要重命名日志文件，并把文件重命名
	 */
	private synchronized void checkRenameLogFile() {
		if (LogDef.isClientLogDue()) {
			LogMgr.logDebug("LogMgrImpl", "[checkRenameLogFile] can rename");

			File clientLogFile = new File(DirUtils.getDirPath(11) + "act.log.out");
			File clientSendingLogFile = new File(DirUtils.getDirPath(11) + "act.log");

			// Nothing is rolled over when act.log is missing or empty.
			if (!clientSendingLogFile.exists() || clientSendingLogFile.length() <= 0) {
				return;
			}

			// When LogDef.daysSinceLastSend exceeds 7, a stale act.log.out is discarded so the
			// current act.log can replace it.
			boolean overdue = (LogDef.daysSinceLastSend() > 7); 
			if (overdue && clientLogFile.exists()) {
				clientLogFile.delete();

				LogMgr.logDebug("LogMgrImpl", "[checkRenameLogFile] delete existing file");
			}
			// If act.log.out still exists, it is kept and act.log goes on growing until a later
			// start can roll it over.
			if (!clientLogFile.exists()) {
				clientSendingLogFile.renameTo(clientLogFile);

				LogMgr.logDebug("LogMgrImpl", "[checkRenameLogFile] rename client-log file");
			}
        }
	}

	/**
	 * 设置日志写入文件
	 */
	private synchronized void setupFileLogger() {
		// A logger that already exists means the handler was set up, so a repeated start never
		// adds a second handler.
		if (null != logger) {
			return;
		}

        String strLogFile = DirUtils.getDirPath(11) + "act.log";

        FileHandler handler = null;
        try {
            // Opens act.log for appending (second argument true) and writes it in GBK; if opening
            // fails the logger stays null and the next start tries again.
            handler = new FileHandler(strLogFile, true);
            handler.setEncoding("GBK");
        } catch (IOException e) {
            LogMgr.logError("LogMgrImpl", "strLogFile: " + strLogFile + " e: " + e);
        }

		if (handler != null) {
			// All records go through one named logger at Level.ALL, so no level is filtered here.
			logger = Logger.getLogger(LogMgrImpl.class.getName());
			logger.setLevel(Level.ALL);

			LogFormatter formatter = new LogFormatter();
			handler.setFormatter(formatter);
			logger.addHandler(handler);
		}
	}

	/**
	 * Formats each file-handler record as one line: FINE records are written as the bare message,
	 * all others get a [deviceId][MM-dd HH:mm:ss.millis]: prefix built from a shared static
	 * Calendar.
	 */
	static class LogFormatter extends Formatter {
		private static Calendar calendar = Calendar.getInstance();
		/**
		 * Zero-pads to two digits: 7 becomes 07, 12 stays 12.
		 */
		private StringBuilder appendPadded(StringBuilder sb, int value) {
			if (value < 10) {
				sb.append("0");
			}
			sb.append(value);
			return sb;
		}
		@Override
		public String format(LogRecord record) {
			StringBuilder sb;
			if (record.getLevel() == Level.FINE) {
				sb = new StringBuilder();
			} else {
				calendar.setTimeInMillis(record.getMillis());

				sb = new StringBuilder();
				sb.append("[").append(DeviceInfo.deviceId).append("]");
				sb.append("[");
				appendPadded(sb, calendar.get(Calendar.MONTH) + 1).append("-");
				appendPadded(sb, calendar.get(Calendar.DAY_OF_MONTH)).append(" ");
				appendPadded(sb, calendar.get(Calendar.HOUR_OF_DAY)).append(":");
				appendPadded(sb, calendar.get(Calendar.MINUTE)).append(":");
				appendPadded(sb, calendar.get(Calendar.SECOND));
				int millis = calendar.get(Calendar.MILLISECOND);
				// Milliseconds are not zero-padded but right-padded with spaces to three
				// characters, e.g. 5 gives .5 plus two spaces and 42 gives .42 plus one space, so
				// the prefix keeps a fixed width.
				sb.append(".").append(millis);
				if (millis < 10) {
					sb.append("  ");
				} else if (millis < 100) {
					sb.append(" ");
				}
                sb.append("]:");
			}
			return sb.append(record.getMessage()).append("\n").toString();
		}
	}

	private Logger logger = null;

    private class UserIdPack {
        public int userId;
    }

    /**
     * Builds one record as the literal 2, then %09, then a <...> body of KEY:value fields joined
     * by |; ERR and SUBERR appear only for error log types, and a non-empty detail is appended
     * last.
     */
    @SuppressLint("SimpleDateFormat")
	private StringBuilder buildLogMessage(String type, String strActLabel, String strDetail, int iError) {
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(strActLabel)) {
            return null;
        }
        if (strDetail == null) {
            strDetail = "";
        }

        // CT carries the time with milliseconds and a numeric zone offset.
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS Z");
        String strTime = df.format(new Date(System.currentTimeMillis()));

		// DBG is 1 when the ServiceLevel LOG_DBG flag is set, else 0.
		final int iIsDebug = ConfMgr.getBooleanValue("ServiceLevel", "LOG_DBG", false) ? 1 : 0;
        final UserIdPack UID = new UserIdPack();
        MessageManager.getInstance().syncRun(new MessageManager.Runner() {
            public void call() {
            }
        });

		StringBuilder strLog = new StringBuilder();
		strLog.append("2")
				.append("%09")
				.append("<")
				.append("SRC:").append(DeviceInfo.appTag)
				.append("|ACT:").append(type) //当前操作类型
				.append("|PROD:").append("kwplayerhd") //产品名称
				.append("|VER:").append(DeviceInfo.version) //客户端版本号
				.append("|PLAT:").append("ar") //平台
				.append("|FROM:").append(DeviceInfo.testTag)
				.append("|{").append(DeviceInfo.testTag).append("}");

		if (LogDef.isErrorLog(type)) {
            strLog.append("|ERR:").append(strActLabel) //当前操作结果
                  .append("|SUBERR:").append(iError);
		}
		strLog.append("|UI:").append(UID.userId) //用户ID
                .append("|UDID:").append("") //固定写死
				.append("|DEVID:").append(DeviceInfo.deviceId)
				.append("|U:").append(DeviceInfo.getAppUid())
				.append("|IMEI:").append(DeviceInfo.deviceId)
				.append("|MACADDR:").append(DeviceInfo.extraInfo)
				.append("|UUID:").append("") //固定写死
				.append("|DEV:").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append(" ").append(Build.DEVICE)
				.append("|OSV:").append(Build.VERSION.RELEASE) //系统/android版本号
				.append("|NE:").append(NetworkStateUtil.getNetworkTypeName())
				.append("|NE_TYPE:").append(NetworkStateUtil.getNetworkTypeName()) //网络类型
				.append("|CT:").append(strTime) //请求时间
                .append("|CIP:").append(DeviceInfo.clientIp)
                .append("|PU:").append(DeviceInfo.getAppUid())
				.append("|DBG:").append(iIsDebug);

		// Newlines in the detail become @ so the record stays on a single line.
		if (!TextUtils.isEmpty(strDetail)) {
			// 处理可能出现的记录分隔符
			strLog.append("|").append(strDetail.replace("\n", "@"));
		}
		strLog.append(">");

		return strLog;
	}
}

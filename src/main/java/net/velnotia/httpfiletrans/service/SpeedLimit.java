package net.velnotia.httpfiletrans.service;

import java.util.concurrent.atomic.AtomicLong;

import net.velnotia.httpfiletrans.config.Config;

/**
 * Process-wide throttles shared by all threads; a limit of -1 disables one. Callers block until
 * the average rate since the window start is within the limit.
 */
public class SpeedLimit {

	private SpeedLimit() {

	}

	// 下载单位时间流量上限(K每秒）
	private static int downloadSpeedLimitKBytePerSec = Config.getIntValue(
			"downloadSpeedLimitKBytePerSec", -1);
	// 上传单位时间流量上限(K每秒）
	private static int uploadSpeedLimitKBytePerSec = Config.getIntValue(
			"uploadSpeedLimitKBytePerSec", -1);

	private static AtomicLong downloaded = new AtomicLong(0); // 下载总量(字节)
	private static AtomicLong uploaded = new AtomicLong(0); // 上载总量(字节)

	private static AtomicLong downloadStartSecond = new AtomicLong(0); // 下载从哪一秒开始下载的
	private static AtomicLong uploadStartSecond = new AtomicLong(0); // 上传从哪一秒开始上传的

	/**
	 * Counts len bytes and waits while the average exceeds the limit. Example: with a limit of 100
	 * and the window started this second, 150 KB counted gives 150 > 100. The call waits until the
	 * next second, where 150 / 2 = 75.
	 */
	public static void downloadSpeedLimitKBytePerSec(long len) {
		if (downloadSpeedLimitKBytePerSec == -1) {
			return;
		}
		long curSec = System.currentTimeMillis() / 1000; // 第几秒
		// 第几秒下载了多少K
		if (downloadStartSecond.get() == 0) {
			// The first call opens the window.
			downloadStartSecond.set(curSec);
		}
		// a count that fell below the limit (after idle time) starts again
		if (downloaded.get() / 1024 < downloadSpeedLimitKBytePerSec * (curSec - downloadStartSecond.get())) {
			downloadStartSecond.set(curSec);
			downloaded.set(0);
		}
		downloaded.addAndGet(len);
		// the current second counts, so the limit holds from the first second on
		while ((downloaded.get() / 1024) / Math.max(curSec - downloadStartSecond.get() + 1, 1) > downloadSpeedLimitKBytePerSec) {
			curSec = System.currentTimeMillis() / 1000; // 第几秒
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early and keeps the interrupt flag set for the
				// caller.
				Thread.currentThread().interrupt();
				break;
			}
		}

	}

	/**
	 * Same scheme as downloads, applied to uploaded bytes.
	 */
	public static void uploadSpeedLimitKBytePerSec(int len) {
		if (uploadSpeedLimitKBytePerSec == -1) {
			return;
		}
		long curSec = System.currentTimeMillis() / 1000; // 第几秒
		// 第几秒上传了多少K
		if (uploadStartSecond.get() == 0) {
			uploadStartSecond.set(curSec);
		}
		// a count that fell below the limit (after idle time) starts again
		if (uploaded.get() / 1024 < uploadSpeedLimitKBytePerSec * (curSec - uploadStartSecond.get())) {
			uploadStartSecond.set(curSec);
			uploaded.set(0);
		}
		uploaded.addAndGet(len);
		// the current second counts, so the limit holds from the first second on
		while ((uploaded.get() / 1024) / Math.max(curSec - uploadStartSecond.get() + 1, 1) > uploadSpeedLimitKBytePerSec) {
			curSec = System.currentTimeMillis() / 1000; // 第几秒
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}

	}
}

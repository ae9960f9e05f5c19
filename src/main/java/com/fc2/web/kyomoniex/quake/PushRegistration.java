/*
 * Holds one push destination: a registration id, a PGA value, a wakeup flag, an active flag and a
 * priority. It is built from a HashMap and copied field by field.
 */
package com.fc2.web.kyomoniex.quake;

import java.io.Serializable;
import java.util.HashMap;

/**
 * プッシュメッセージの送信先に関する情報を提供する。
 */
public class PushRegistration implements Serializable {
	private String regId;
	private int pga;
	private boolean wakeup;
	private boolean active = true;
	private int priority = 0;

	private PushRegistration() {
	}

	/**
	 * Reads the keys regid, pga and wakeup. pga and wakeup are unboxed, so a missing value throws
	 * NullPointerException and a value of the wrong type throws ClassCastException. priority keeps
	 * its default of 0.
	 */
	public static PushRegistration fromMap(HashMap map) {
		PushRegistration registration = new PushRegistration();
		registration.regId = (String) map.get("regid");
		registration.pga = (Integer) map.get("pga");
		registration.wakeup = (Boolean) map.get("wakeup");
		registration.active = true;
		return registration;
	}

	/**
	 * Copies every field into a new object, so changes to the copy leave this one unchanged. clone
	 * returns the same kind of copy.
	 */
	public PushRegistration copy() {
		PushRegistration registration = new PushRegistration();
		registration.regId = regId;
		registration.pga = pga;
		registration.wakeup = wakeup;
		registration.active = active;
		registration.priority = priority;
		return registration;
	}

	/**
	 * PGAを設定する。
	 *
	 * @param pga PGA
	 */
	public void setPga(int pga) {
		this.pga = pga;
	}

	/**
	 * wakeupを設定する。
	 *
	 * @param wakeup wakeupの値
	 */
	public void setWakeup(boolean wakeup) {
		this.wakeup = wakeup;
	}

	/**
	 * レジストレーションIDを取得する。
	 *
	 * @return レジストレーションID
	 */
	public String getRegId() {
		return regId;
	}

	/**
	 * 優先度を設定する。
	 *
	 * @param priority 優先度
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * 有効状態かどうかを設定する。
	 *
	 * @param active 有効状態か
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * このレジストレーションを削除済みにする。
	 */
	public void markDeleted() {
		active = false;
	}

	@Override
	public Object clone() {
		return copy();
	}

	public boolean isActive() {
		return active;
	}

	public int getPriority() {
		return priority;
	}

	@Override
	public String toString() {
		String text;
		// A deleted entry prints only its id and DELETED. Priority is printed only when it is
		// positive.
		if (!active) {
			text = regId + ": DELETED";
		} else if (priority > 0) {
			text = regId + ": " +
					"PGA=" + pga +
					", priority=" + priority +
					", wakeup=" + wakeup;
		} else {
			text = regId + ": " +
					"PGA=" + pga +
					", wakeup=" + wakeup;
		}
		return text;
	}
}

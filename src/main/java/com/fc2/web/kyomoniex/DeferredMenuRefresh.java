/*
 * Runnable that calls the option menu's refreshMenu when it is run.
 */
package com.fc2.web.kyomoniex;

class DeferredMenuRefresh implements Runnable {

	final OptionMenu menu;

	DeferredMenuRefresh(OptionMenu menu) {
		this.menu = menu;
	}

	@Override
	public void run() {
		// メニューの表示を更新する。
		menu.refreshMenu();
	}
}
